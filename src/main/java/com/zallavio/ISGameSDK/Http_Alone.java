package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * HTTP 連線類別 單獨開一個執行緒
 */
public class Http_Alone extends AsyncTask<String, Integer, JSONObject> {
	private static final String TAG = "Http_Alone";
	private String mApiUrl = "";
	private HashMap<String, String> mPostData = new HashMap<String, String>();

	/**
	 * 設定路徑
	 * 
	 * @param path
	 *            連線路徑
	 * @return Http_Alone
	 */
	public Http_Alone setUrl(String path) {
		ISLog.i(TAG, "setUrl : " + path);
		mApiUrl = path;
		return this;
	}

	/**
	 * 設定 Post 資料 將 name 與 value 加入 POST 資料 Key Value 中。
	 * 
	 * @param name
	 *            欲加入的 Key
	 * @param value
	 *            欲加入的 Value
	 * @return Http_Alone
	 */
	public Http_Alone addPostData(String name, String value) {
		ISLog.i(TAG, "addPostData :  name = " + name + " value = " + value);
		mPostData.put(name, value);
		return this;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		ISLog.i(TAG, "doInBackground");
		return postData();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		ISLog.i(TAG, "onPostExecute");

		ISLog.i(TAG, "result = " + result);
	}

	/**
	 * 將資料送給目標 SERVER
	 * 
	 * @return 回傳內容記錄(Key:Value)
	 */
	private JSONObject postData() {
		ISLog.i(TAG, "postData");

		// 加入設備資訊
		mPostData = HttpControler.getInstance().addDeviceData(mPostData);

		// 加入 CLIENT_ID 與 UID
		mPostData.put("client_id", Constants.CLIENT_ID);
		mPostData.put("uid", Constants.GAME_UID);

		ISLog.i(TAG, "mPostData = " + mPostData.toString());

		return HttpControler.getInstance().ConnectServer(mApiUrl, mPostData);
	}
}
