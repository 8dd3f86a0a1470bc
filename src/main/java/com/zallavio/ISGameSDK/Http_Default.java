/*
 * Fetches the SDK's service URLs on a background thread and then starts the product list request.
 * doInBackground posts client id, app version, SDK version and platform to the apiList endpoint,
 * test or production by Constants.API_TestMode. onPostExecute runs on the main thread and copies
 * each api_list entry into the matching Constants URL through SetURL. It falls back to fixed test
 * URLs when msg_code is not "200", and in both cases calls HttpControler.GetProductList().
 */
package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * iSGame 預設路徑設定
 */
public class Http_Default extends AsyncTask<String, Integer, JSONObject> {
	private static final String TAG = "Http_Default";

	private HashMap<String, String> mPostData = new HashMap<String, String>();

	@Override
	protected JSONObject doInBackground(String... params) {
		ISLog.i(TAG, "doInBackground");
		return postData();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		ISLog.i(TAG, "onPostExecute");

		ISLog.i(TAG, "result = " + result);

		String msg_code = "";
		String msg = "";
		JSONArray api_list = new JSONArray();

		// ConnectServer returns an empty JSONObject when the request or parse fails, so each
		// lookup here throws and is caught. That leaves msg_code and api_list empty, which leads
		// to the defaults below.
		try {
			msg_code = result.getString("msg_code");
		} catch (Exception e) {
			ISLog.ex(TAG, "Get msg_code : " + e);
		}

		try {
			msg = result.getString("msg");
		} catch (Exception e) {
			ISLog.ex(TAG, "Get msg : " + e);
		}

		try {
			api_list = result.getJSONArray("api_list");
		} catch (Exception e) {
			ISLog.ex(TAG, "Get api_list : " + e);
		}

		// An entry without sdk_uri_key gets Key "" and changes nothing; one with a known key but
		// no sdk_uri sets that URL to "".
		for (int i = 0; i < api_list.length(); i++) {

			String Key = "";
			try {
				Key = api_list.getJSONObject(i).getString("sdk_uri_key");
			} catch (Exception e) {
				ISLog.ex(TAG, "Get Key : " + e);
			}
			String Value = "";
			try {
				Value = api_list.getJSONObject(i).getString("sdk_uri");
			} catch (Exception e) {
				ISLog.ex(TAG, "Get Value: " + e);
			}
			SetURL(Key, Value);
		}

		// msg is decoded only for the log line below.
		msg = HttpControler.getInstance().UnicodeToString(msg);

		ISLog.i(TAG, "msg_code = " + msg_code);
		ISLog.i(TAG, "msg = " + msg);
		ISLog.i(TAG, "api_list = " + api_list);
		ISLog.i(TAG, "ISG_PID_URL = " + Constants.ISG_PID_URL);
		ISLog.i(TAG, "ISG_PAYMENT_TOKEN_CHECK = " + Constants.ISG_PAYMENT_TOKEN_CHECK);
		ISLog.i(TAG, "ISG_PAYMENT_USER_REGISTER = " + Constants.ISG_PAYMENT_USER_REGISTER);

		// The list is applied before this check, so on any other code the defaults overwrite URLs
		// just set from api_list.
		if ("200".equals(msg_code)) {
			ISLog.i(TAG, "取得URL作業完成");
		} else {
			SetDefaultURL();
		}

		// Runs in both cases, so the product list is fetched with whichever URLs were just set.
		HttpControler.getInstance().GetProductList();
	}

	private void SetDefaultURL() {
		ISLog.i(TAG, "SetDefaultURL");
		// 使用預設路徑 ➟ iSGame Test
		Constants.ISG_PID_URL = "https://cdn.gamesdk.example/sdk_payment/test/android/YOUR_CLIENT_ID.json";
		Constants.ISG_PAYMENT_TOKEN_CHECK = "https://test-api.gamesdk.example/sdk/payment/tokenCheck.html";
		Constants.ISG_PAYMENT_USER_REGISTER = "https://test-api.gamesdk.example/sdk/payment/userRegister.html";
	}

	/**
	 * 將資料連線後回傳 JSON 格式內容資料
	 * 
	 * @return JSON 格式回傳
	 */
	private JSONObject postData() {
		ISLog.i(TAG, "postData");

		// An AsyncTask runs once, and GetDefaultData builds a new Http_Default each time, so this
		// map starts empty.
		mPostData.put("ClientID", Constants.CLIENT_ID);
		mPostData.put("AppVersion", "" + Constants.APP_VERSION);
		mPostData.put("SDKVersion", "2.2.0");
		mPostData.put("Platform", "android");

		ISLog.i(TAG, "mPostData = " + mPostData.toString());

		if (Constants.API_TestMode) {
			return HttpControler.getInstance().ConnectServer("https://test-api.gamesdk.example/sdk/info/apiList.html", mPostData);
		} else {
			return HttpControler.getInstance().ConnectServer("https://api.gamesdk.example/sdk/info/apiList.html", mPostData);
		}

	}

	/**
	 * 將該項目進行判斷後，對指定變數設定數值
	 * 
	 * @param key
	 *            設定類型
	 * @param Value
	 *            設定數值
	 */
	private void SetURL(String key, String Value) {
		ISLog.i(TAG, "SetURL key = " + key + " Value = " + Value);

		// Keys other than these three are ignored.
		if ("ISG_PID_URL".equals(key)) {
			ISLog.i(TAG, "Set ISG_PID_URL");
			Constants.ISG_PID_URL = Value;
		} else if ("ISG_PAYMENT_TOKEN_CHECK".equals(key)) {
			ISLog.i(TAG, "Set ISG_PAYMENT_TOKEN_CHECK");
			Constants.ISG_PAYMENT_TOKEN_CHECK = Value;
		} else if ("ISG_PAYMENT_USER_REGISTER".equals(key)) {
			ISLog.i(TAG, "Set ISG_PAYMENT_USER_REGISTER");
			Constants.ISG_PAYMENT_USER_REGISTER = Value;
		}

	}
}
