package com.zallavio.ISGameSDK;

import android.text.TextUtils;

/**
 * Saves at the platform the friends last invited by token (ISFB.InviteList).
 */
class Http_FB_InviteSave extends Http_Alone {

	Http_FB_InviteSave() {
		setUrl("https://oauth.game-portal.example/fb_inviteSave.html")
				.addPostData("invite_list", ISFB.InviteList == null ? "" : TextUtils.join(",", ISFB.InviteList))
				.addPostData("app_id", Constants.FB_APPID);
	}
}
