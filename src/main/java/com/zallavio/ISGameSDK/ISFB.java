/*
 * Starts ISFBActivity with explicit Intents to run Facebook login, logout and the share requests
 * (user info, friend lists, invites, stories, links). Each request is described by an "action"
 * extra and, for shares, an "event" extra. Each public method first checks the matching callback
 * in Constants through CheckValue, and it only logs and returns when that check fails, so the
 * callbacks must be set before any call. The activity given to the first getInstance call is kept
 * in the static mActivity and starts every Intent. Token invites hand their ids over through the
 * static InviteList rather than as an extra.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class ISFB {

	private static final String TAG = "ISFB";
	private static ISFB instance = null;
	public static Activity mActivity = null;

	/**
	 * Filled only by sendInviteUseToken with at most 20 ids; each such call replaces the previous
	 * list with a new one.
	 */
	protected static ArrayList<String> InviteList;

	private ISFB(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Lazy singleton: the activity argument is used only on the first call, and later calls return
	 * the same instance with the original mActivity.
	 */
	public static ISFB getInstance(Activity activity) {
		if (instance == null) {
			instance = new ISFB(activity);
		}
		return instance;
	}

	/**
	 * start FB login
	 */
	public void Login() {
		ISLog.i(TAG, "Login");
		// Login is gated on the login callback, logout on the logout callback, and every share
		// method on mFBShareCallback.
		if (!CheckValue.checkValue(Constants.mFBLoginCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		// The class name is given as a string in this package, so renaming ISFBActivity requires
		// updating every one of these calls.
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "login");
		mActivity.startActivity(_intent);
	}

	/**
	 * start FB logout
	 */
	public void Logout() {
		ISLog.i(TAG, "Logout");
		if (!CheckValue.checkValue(Constants.mFBLogoutCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "logout");
		mActivity.startActivity(_intent);
	}

	/**
	 * (FB用戶組)取得多個FB用戶資訊
	 * 
	 * @param user_ids
	 */
	public void getUserInfoList(ArrayList<String> user_ids) {
		ISLog.i(TAG, "getUserInfoList");
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "getUserInfoList");
		// user_ids is attached only when it passes the check and is non-empty; otherwise the
		// Intent carries no user_ids extra at all.
		if (CheckValue.checkValue(user_ids) && user_ids.size() > 0) {
			_intent.putStringArrayListExtra("user_ids", user_ids);
		}
		mActivity.startActivity(_intent);
	}

	/**
	 * (FB用戶組)取得授權給遊戲的朋友清單
	 * 
	 * @param limit
	 *            取得筆數
	 */
	public void getAuthFriendList(Long limit) {
		ISLog.i(TAG, "getAuthFriendList");
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "getAuthFriendList");
		// A zero or negative limit, or one rejected by CheckValue, is left out rather than sent.
		if (CheckValue.checkValue(limit) && limit > 0) {
			_intent.putExtra("limit", limit);
		}
		mActivity.startActivity(_intent);
	}

	/**
	 * (FB用戶組)取得可邀請朋友清單
	 * 
	 * @param limit
	 *            取得筆數
	 * @param excluded_ids
	 *            排除指定固定朋友
	 */
	public void getInviteFriendList(Long limit, ArrayList<String> excluded_ids) {
		ISLog.i(TAG, "getInviteFriendList");
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "getInviteFriendList");
		if (CheckValue.checkValue(limit) && limit > 0) {
			_intent.putExtra("limit", limit);
		}
		// The ids are packed into one bracketed, single-quoted string: ["1","2"] becomes
		// ['1','2'], and a single id "7" becomes ['7']. Ids are inserted as they are, with no
		// escaping.
		if (CheckValue.checkValue(excluded_ids) && excluded_ids.size() > 0) {
			StringBuilder sExcluded_ids = new StringBuilder();
			sExcluded_ids.append("['" + excluded_ids.get(0));
			for (int i = 1; i < excluded_ids.size(); i++) {
				sExcluded_ids.append("','" + excluded_ids.get(i));
			}
			sExcluded_ids.append("']");
			_intent.putExtra("excluded_ids", sExcluded_ids.toString());
		}
		mActivity.startActivity(_intent);
	}

	/**
	 * (FB用戶組)應用程式同時邀請多個朋友
	 * 
	 * @param message
	 *            訊息
	 * @param invitable_tokens
	 *            朋友ID
	 * @param autoSelect
	 *            是否自動選取
	 * @param limit
	 *            最多邀請
	 */
	public void sendInvite(String message, ArrayList<String> invitable_tokens,
			Boolean autoSelect, Long limit) {
		ISLog.i(TAG, "sendInvite : invitable_tokens = " + invitable_tokens
				+ "message = " + message);
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "sendInvite");
		_intent.putExtra("message", message);
		if (CheckValue.checkValue(invitable_tokens)
				&& invitable_tokens.size() > 0) {
			_intent.putStringArrayListExtra("invitable_tokens",
					invitable_tokens);
		}
		// autoSelect is always attached, while the token list and limit are attached only when
		// present and, for limit, positive.
		_intent.putExtra("autoSelect", autoSelect);
		if (CheckValue.checkValue(limit) && limit > 0) {
			_intent.putExtra("limit", limit);
		}
		mActivity.startActivity(_intent);
	}

	/**
	 * (FB用戶組)利用FBToken同時邀請多個朋友
	 * 
	 * @param message
	 *            訊息
	 * @param invitable_tokens
	 *            邀請朋友ID
	 * @param limit
	 *            朋友數量
	 */
	public void sendInviteUseToken(String message, String invitable_tokens,
			Long limit) {
		ISLog.i(TAG, "sendInviteUseToken : invitable_tokens = "
				+ invitable_tokens + " message = " + message);
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "sendInviteByToken");
		_intent.putExtra("message", message);

		String[] InviteString = new String[] {};
		try {
			// Splits on commas with no trimming, so "a, b" gives "a" and " b"; a null string
			// throws here and the exception is caught below.
			InviteString = invitable_tokens.split(",");
		} catch (Exception e) {
			ISLog.i(TAG, "InviteString have only one or no id" + e);
			try {
				InviteString[0] = invitable_tokens;
			} catch (Exception e2) {
				ISLog.i(TAG, "No InviteString" + e2);
			}
		}

		// 先執行字串解譯再執行邀請好友數的判斷
		int InviteNumber = InviteString.length;

		// The ids travel through this static list, not through the Intent, so the list must be
		// filled before startActivity below.
		InviteList = new ArrayList<String>();
		// Only the first 20 ids are kept: 25 ids give an InviteList of 20, and 3 ids give 3.
		if (InviteNumber > 20) {
			InviteNumber = 20;
		}
		for (int i = 0; i < InviteNumber; i++) {
			ISLog.i(TAG, "InviteList" + i + " = " + InviteString[i]);
			InviteList.add(InviteString[i]);
		}

		// Auto-select is always on for token invites, whatever the caller wants.
		_intent.putExtra("autoSelect", true);
		if (CheckValue.checkValue(limit) && limit > 0) {
			_intent.putExtra("limit", limit);
		}

		mActivity.startActivity(_intent);
	}

	/**
	 * FB用戶組)應用程式本身發布FB用戶動態
	 * 
	 * @param message
	 *            發布訊息
	 * @param objectId
	 *            GameID
	 * @param actionType
	 *            自訂內容主旨
	 * @param user_ids
	 *            FB-ID
	 */
	public void sendStory(String message, String objectId, String actionType,
			ArrayList<String> user_ids) {
		ISLog.i(TAG, "sendStory");
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "sendStory");
		_intent.putExtra("message", message);
		_intent.putExtra("objectId", objectId);
		// An actionType rejected by CheckValue falls back to "send".
		if (CheckValue.checkValue(actionType)) {
			_intent.putExtra("actionType", actionType);
		} else {
			_intent.putExtra("actionType", "send");
		}
		if (CheckValue.checkValue(user_ids) && user_ids.size() > 0) {
			_intent.putStringArrayListExtra("user_ids", user_ids);
		}
		mActivity.startActivity(_intent);
	}

	/**
	 * (FB用戶組)已發布故事 更新
	 * 
	 * @param link
	 *            分享連結
	 * @param title
	 *            標題
	 * @param message
	 *            訊息
	 * @param picUrl
	 *            照片連結
	 * @param autoSharing
	 *            是否自動分享
	 */
	public void shareLink(String link, String title, String picUrl,
			String message, Boolean autoSharing) {
		ISLog.i(TAG, "shareLink");
		if (!CheckValue.checkValue(Constants.mFBShareCallback)) {
			ISLog.i(TAG, "FB未初始化");
			return;
		}
		Intent _intent = new Intent();
		_intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISFBActivity");
		_intent.putExtra("action", "share");
		_intent.putExtra("event", "shareLink");
		// link and autoSharing are always attached; title, picUrl and message are attached only
		// when they pass CheckValue.
		_intent.putExtra("link", link);
		if (CheckValue.checkValue(title)) {
			_intent.putExtra("title", title);
		}
		if (CheckValue.checkValue(picUrl)) {
			_intent.putExtra("picUrl", picUrl);
		}
		if (CheckValue.checkValue(message)) {
			_intent.putExtra("message", message);
		}
		_intent.putExtra("autoSharing", autoSharing);
		mActivity.startActivity(_intent);
	}
}
