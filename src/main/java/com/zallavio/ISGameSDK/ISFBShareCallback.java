package com.zallavio.ISGameSDK;

/**
 * Result sink for all ISFB share requests. Each request type has its own completion method, while
 * onCancel and onError are shared by all of them.
 */
public interface ISFBShareCallback {
	/**
	 * (FB用戶組) Premission Callback
	 */
	void onCancel();

	/**
	 * Called when error occurs
	 * 
	 * @param error
	 */
	void onError(String error);

	/**
	 * (FB用戶組)取得多個FB用戶資訊完成後執行callback
	 * 
	 * @param info
	 */
	void getUserInfoListComplete(String info);

	/**
	 * (FB用戶組)取得授權給遊戲的朋友清單完成後執行callback
	 * 
	 * @param info
	 */
	void getAuthFriendListComplete(String info);

	/**
	 * (FB用戶組)取得可邀請朋友清單完成後執行callback
	 * 
	 * @param info
	 */
	void getInviteFriendListComplete(String info);

	/**
	 * (FB用戶組)應用程式同時邀請多個朋友完成後執行callback
	 * 
	 * @param info
	 */
	void sendInviteComplete(String info);

	/**
	 * (FB用戶組)應用程式本身發布FB用戶動態完成後執行callback
	 */
	void sendStoryComplete(String info);

	/**
	 * (FB用戶組)已發布故事 更新完成後執行callback
	 */
	void shareLinkComplete();

}
