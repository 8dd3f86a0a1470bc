/*
 * Sends a message to a Unity object when device storage runs low; media-mounted and storage-OK
 * broadcasts are matched but do nothing.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.plugin.AppValues;

/**
 * メモリバブロードキャストレシーバ
 */
public class MemoryBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // メモリカードが挿されたときなど...
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
        }else if(action.equals(Intent.ACTION_DEVICE_STORAGE_OK)){
        }else if(action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)){
        	// The object and callback names come from AppValues; the message text is fixed.
        	UnityPlayer.UnitySendMessage(AppValues.UNITY_MEMORYALERT_OBJECT_NAME, AppValues.ALERT_LOW_MEMORY_CALLBACK, "Android Low Memory!!");
        }
    }
}
