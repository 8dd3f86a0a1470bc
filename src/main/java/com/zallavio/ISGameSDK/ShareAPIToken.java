package com.zallavio.ISGameSDK;

/**
 * Saves at the platform the recipients of a game request sent by a player.
 */
class ShareAPIToken extends Http_Alone {

	ShareAPIToken(String recipients, String gameUid, String type) {
		setUrl("https://oauth.game-portal.example/fb_shareToken.html")
				.addPostData("recipients", recipients)
				.addPostData("game_uid", gameUid)
				.addPostData("type", type);
	}
}
