package com.zallavio.sdk.unity_plugin;

import com.zallavio.ISGameSDK.Constants;
import com.zallavio.ISGameSDK.Http_Alone;

import org.json.JSONObject;

/**
 * 此行程式碼僅供Demo使用: asks the demo game server for the payment hash. A real game computes
 * the hash on its own server, which alone holds the client secret.
 */
public class GetHash_OnlyUseOnDemo extends Http_Alone {
	private GetHashCallback_OnlyUseOnDemo mCallback;

	public GetHash_OnlyUseOnDemo() {
		setUrl(Constants.API_TestMode ? "https://test-api.gamesdk.example/sdk/payment/getHash.html"
				: "https://api.gamesdk.example/sdk/payment/getHash.html");
	}

	public GetHash_OnlyUseOnDemo SetCallback(GetHashCallback_OnlyUseOnDemo callback) {
		mCallback = callback;
		return this;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		mCallback.GetHashCallback(result.optString("msg_code"), result.optString("msg"), result.optString("hash"));
	}
}
