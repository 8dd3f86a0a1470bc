package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the purchase receipt with the payment token to ISG_PAYMENT_TOKEN_CHECK and keeps the
 * verdict in the CheckMsg fields, then goes on to the consume step or the purchase error.
 */
public class Http_Payment_Check extends AsyncTask<String, Integer, JSONObject> {
	private static final String TAG = "Http_Payment_Check";
	private HashMap<String, String> mPostData = new HashMap<String, String>();

	public Http_Payment_Check setReceipt(String receipt) {
		ISLog.i(TAG, "setReceipt");
		mPostData.put("receipt", receipt);
		return this;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		ISLog.i(TAG, "doInBackground");
		mPostData.put("token", Constants.PAY_USER_TOKEN);
		return HttpControler.getInstance().ConnectServer(Constants.ISG_PAYMENT_TOKEN_CHECK, mPostData);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		ISLog.i(TAG, "onPostExecute");
		ISLog.i(TAG, "result = " + result);

		Constants.CheckMsg_msg_code = result.optString("msg_code");
		Constants.CheckMsg_msg = result.optString("msg");
		Constants.CheckMsg_Del_Receipt = result.optString("del_receipt");
		Constants.Product_Order_ID = result.optString("order_id");

		if ("200".equals(Constants.CheckMsg_msg_code)) {
			ISBilling.getInstance().CheckConsume();
		} else {
			ISBilling.getInstance().PurchaseError();
		}
	}
}
