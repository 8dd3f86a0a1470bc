package com.zallavio.sdk.unity_plugin;

/**
 * 此行程式碼僅供Demo使用: reply of the demo payment-hash request.
 */
public interface GetHashCallback_OnlyUseOnDemo {
	void GetHashCallback(String msg_code, String msg, String hash);

	void GetSDKLogCallback(String msg);
}
