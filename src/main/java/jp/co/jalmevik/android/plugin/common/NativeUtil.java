/*
 * Static helpers called from Unity that send messages or query the device. Helpers that call
 * getSystemService, getPackageManager or runOnUiThread do so on UnityPlayer.currentActivity, so
 * they throw NullPointerException while it is null.
 */
package jp.co.jalmevik.android.plugin.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

/**
 * ネイティブ側共通処理を集めたクラス ここでHeavyな処理をするとUnityに戻ってくる前に時間がかかってフリーズする場合があるので注意
 *
 */
public final class NativeUtil {
	/**
	 * unityを呼び出します
	 *
	 * @param objname
	 * @param method
	 * @param message
	 */
	public static void SendMessageToUnity(String objname, String method, String message){
		// A null object or method name sends nothing, and a null message goes out as an empty
		// string.
		if(objname != null && method != null){
			String mes = "";
			if(message != null){
				mes = message;
			}
			Log.d("send unity message", "obj:"+objname+"  callback:"+method+"  message:"+mes);
			UnityPlayer.UnitySendMessage(objname, method, mes);
		}
	}

	/**
	 * Activityインスタンス Unityを動かしているActivityが取得できます
	 *
	 * @return
	 */
	public static Activity GetUnityActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * 渡したViewから深さ優先で最初に見つかった末端(ViewGroupでない)のviewを返す
	 *
	 * @param view 指定するview
	 * @return 最初に見つかった末端のview 見つからない場合はnull
	 */
	public static View GetLeafView(View view){
		View result;
		if ( view instanceof ViewGroup ) {
		    ViewGroup vg = (ViewGroup) view;
		    // The search is depth-first, and an empty ViewGroup yields null so the loop moves to
		    // the next sibling: for a root holding an empty FrameLayout and then a TextView, the
		    // result is the TextView.
		    for ( int i = 0; i < vg.getChildCount(); i++ ) {
		        View chview = vg.getChildAt(i);
		        result = GetLeafView(chview);
		        if(result != null){
		        	//末端のviewが見つかったら返して打ち切り
		        	return result;
		        }

		    } // end for
		    return null;//末端のviewが見つからなかったからnullを返す
		}else{
			result = view;
		}
		return result;
	}

	/**
	 * 取得メモリサイズを返します(単位：Byte)。
	 *
	 * @return 取得可能メモリ
	 */
	public static float getUsedHeapSize() {
	    ActivityManager activityManager = (ActivityManager) GetUnityActivity().getSystemService(Context.ACTIVITY_SERVICE);

	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo(mi);
	    // The value is ActivityManager's available system memory in bytes, widened from long to
	    // float.
	    return mi.availMem;
	}

	/**
	 * ネイティブヒープのサイズ
	 *
	 * @return
	 */
	public static float getHeapSize() {
	    // Native heap size in bytes from android.os.Debug, returned as float.
	    return android.os.Debug.getNativeHeapSize();
	}

	/**
	 * ストレージの空き容量(KB)
	 * @return
	 */
	public static long getFreeExternalStrageSize(){
	    String  str = Environment.getExternalStorageState();
	    long byteSize = 0;

	    // Read-only mounts count too, and any other state leaves 0; the integer division
	    // truncates, so 1,536,500 free bytes gives 1500.
	    if (Environment.MEDIA_MOUNTED.equals(str) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(str)) {
			byteSize = Environment.getExternalStorageDirectory().getFreeSpace();
	    }
	    return byteSize/1024;
	}

	/**
	 * ネットワークに接続できるかどうか
	 * @return
	 */
	public static boolean isConnected(){
		final ConnectivityManager cm =
		        (ConnectivityManager)GetUnityActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    // A null active network means no connection and returns false.
		    NetworkInfo ni = cm.getActiveNetworkInfo();
		    if(ni != null)
		        return cm.getActiveNetworkInfo().isConnected();
		    else
		    	return false;
	}

	/**
	 * クリップボードにテキストを送る
	 * @param text
	 */
	public static void SetPasteBoard(final String text){
		final Activity activity = NativeUtil.GetUnityActivity();

		// The clipboard is written later on the UI thread, so this method returns before the copy
		// has happened.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	android.content.ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clipData = ClipData.newPlainText("public.txt", text);
	    		clipboardManager.setPrimaryClip(clipData);
			}
		});

	}

	/**
	 * 指定されたパッケージアプリがインストールされているかを判定します.
	 *
	 * @param packageName
	 * @return 指定されたパッケージアプリがインストールされているかの結果
	 */
	public static boolean checkAppInstall(String packageName){
		boolean isInstalled = false;
		Activity activity = NativeUtil.GetUnityActivity();
		try {
			// Only NameNotFoundException means not installed, and it leaves the flag false.
			activity.getPackageManager().getApplicationInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) { }
		return isInstalled;
	}

	/**
	 * マナーモードか判定します
	 * @return
	 */
	public static boolean checkIsMannerMode(){
		AudioManager audioManager = (AudioManager)GetUnityActivity().getSystemService(Context.AUDIO_SERVICE);
		boolean is_manner = false;

		// Silent and vibrate both count as manner mode, while normal or any other value leaves
		// false.
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				is_manner = true;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				is_manner = true;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				is_manner = false;
               	break;
           }
		return is_manner;
	}

	/**
	 * ルート化しているかを判定します。
	 * true:ルート化している false:ルート化してない
	 * @return
	 */
	public static boolean checkRoot(){
		Activity activity = NativeUtil.GetUnityActivity();
		// The result is whatever RootChecker.checkRoot reports when built with the Unity activity.
		RootChecker rc = new  RootChecker(activity);
		return rc.checkRoot();
	}

}//end of NativeUtil
