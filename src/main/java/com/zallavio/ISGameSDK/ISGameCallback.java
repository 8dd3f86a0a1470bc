package com.zallavio.ISGameSDK;

/**
 * Implemented by the host game; results arrive as string codes such as "nonlogin".
 */
public interface ISGameCallback {

	// 登入結果 Callback
	void ISLoginCallback(String code);

	// 登出結果 Callback
	void ISLogoutCallback(String code);

	// 綁定結果 Callback
	void ISBindingCallback(Boolean bSuccess, String strType, String code);
}
