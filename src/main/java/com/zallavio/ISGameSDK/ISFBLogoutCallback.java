package com.zallavio.ISGameSDK;

/**
 * Outcome of a logout started by ISFB.Logout. It has no cancel case.
 */
public interface ISFBLogoutCallback {
	/**
	 * FB Logout Callback
	 */
	void onSuccess();

	/**
	 * Called when error occurs
	 * 
	 * @param error
	 */
	void onError(String error);

}
