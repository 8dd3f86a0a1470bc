package com.zallavio.ISGameSDK;

/**
 * Saves the player's Facebook access token at the platform.
 */
class Http_FB_Token extends Http_Alone {

	Http_FB_Token() {
		setUrl("https://oauth.game-portal.example/fb_token.html")
				.addPostData("access_token", Constants.FB_AccessToken == null ? "" : Constants.FB_AccessToken.getToken())
				.addPostData("app_id", Constants.FB_APPID);
	}
}
