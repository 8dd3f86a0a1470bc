/*
 * The caller sets the hash and then executes; the reply's msg_code picks between ISBilling's
 * StartGoogleBuy and PurchaseError.
 */
package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers the payment user at ISG_PAYMENT_USER_REGISTER with the game's hash and keeps the
 * payment token, then starts the Google Play purchase.
 */
public class Http_Payment_Token extends AsyncTask<String, Integer, JSONObject> {
	private static final String TAG = "Http_Payment_Token";
	private HashMap<String, String> mPostData = new HashMap<String, String>();

	public Http_Payment_Token setHash(String hash) {
		ISLog.i(TAG, "setHash");
		mPostData.put("hash", hash);
		return this;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		ISLog.i(TAG, "doInBackground");
		// These are read from Constants when the background task runs, not when setHash is called,
		// so they must be set before execute.
		mPostData.put("ClientID", Constants.CLIENT_ID);
		mPostData.put("Platform", "android");
		mPostData.put("GameUid", Constants.GAME_UID);
		mPostData.put("GameArea", Constants.AREA_ID);
		mPostData.put("GameServer", Constants.SERVER_ID);
		mPostData.put("Device", Constants.DEVICE);
		return HttpControler.getInstance().ConnectServer(Constants.ISG_PAYMENT_USER_REGISTER, mPostData);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		ISLog.i(TAG, "onPostExecute");
		ISLog.i(TAG, "result = " + result);

		String msg_code = result.optString("msg_code");
		String msg = result.optString("msg");
		// Only the string "200" counts as success; a missing msg_code reads as an empty string and
		// fails.
		if ("200".equals(msg_code)) {
			Constants.PAY_USER_TOKEN = result.optString("token");
			ISBilling.getInstance().StartGoogleBuy();
		} else {
			// The message joins code and text, e.g. msg_code "500" and msg "busy" give "500 :
			// busy".
			ISBilling.getInstance().PurchaseError(msg_code + " : " + msg);
		}
	}
}
