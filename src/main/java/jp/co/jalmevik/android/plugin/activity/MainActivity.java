package jp.co.jalmevik.android.plugin.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.jalmevik.android.plugin.common.MemoryBroadcastReceiver;
import jp.co.jalmevik.android.plugin.purchaseV3.MainIabHelper;
import jp.co.jalmevik.android.plugin.usersetting.LocalNotificationManager;

/**
 * ゲームのActivity (Unityから課金、ローカル通知を使う)
 */
public class MainActivity extends UnityPlayerActivity {

	// Unityから呼ぶ課金処理
	public MainIabHelper mMainIabHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainIabHelper = new MainIabHelper(this);
		mMainIabHelper.mainStartSetup();
		LocalNotificationManager.init(this, new Handler());

		// ストレージの状態 (DEVICE_STORAGE_LOWはマニフェストのレシーバーには届かないため実行時に登録)
		MemoryBroadcastReceiver memoryReceiver = new MemoryBroadcastReceiver();
		IntentFilter storage = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
		storage.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		getApplicationContext().registerReceiver(memoryReceiver, storage);
		IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		media.addDataScheme("file");
		getApplicationContext().registerReceiver(memoryReceiver, media);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mMainIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		mMainIabHelper.dispose();
		super.onDestroy();
	}
}
