package com.zallavio.sdk.unity_plugin;

import android.app.Activity;

import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.HttpControler;
import com.zallavio.ISGameSDK.Http_Alone;

import org.json.JSONObject;

/**
 * 此行程式碼僅供Demo使用: exchanges a login code at the platform for the UID and relogin key,
 * as a game's server does.
 */
public class GetUID_OnlyUseOnDemo {
	private static GetUID_OnlyUseOnDemo instance;

	public static GetUID_OnlyUseOnDemo getInstance(Activity activity) {
		if (instance == null) {
			instance = new GetUID_OnlyUseOnDemo();
		}
		return instance;
	}

	public void getUID(String LoginCode, final GetUIDCallback_OnlyUseOnDemo callback) {
		new Http_Alone() {
			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				callback.getUIDCallback(result.optString("uid"), result.optString("relogin_key"));
			}
		}.setUrl(HttpControler.getInstance().PlatformUrl(Constants.API_LOGIN_ISGAME))
				.addPostData("code", LoginCode).execute();
	}
}
