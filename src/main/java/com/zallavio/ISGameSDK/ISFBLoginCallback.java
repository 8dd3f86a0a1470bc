package com.zallavio.ISGameSDK;

/**
 * Outcome of a login started by ISFB.Login. onSuccess receives the token.
 */
public interface ISFBLoginCallback {
	/**
	 * FB Login Callback
	 * 
	 * @param token
	 */
	void onSuccess(String token);

	/**
	 * Called when error occurs
	 * 
	 * @param error
	 */
	void onError(String error);

	/**
	 * Called when cancel occurs
	 */
	void onCancel();
}
