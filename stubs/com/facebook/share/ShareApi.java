// Stand-in for Facebook's dialog-less share: posts for a current token that holds publish_actions.
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public class ShareApi {
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !token.getPermissions().contains("publish_actions")) {
            callback.onError(new FacebookException("Sharing needs the publish_actions permission"));
            return;
        }
        // Only printed here; Facebook's ShareApi posts it through the Graph API.
        System.out.println("[Facebook] posted " + content);
        callback.onSuccess(new Sharer.Result());
    }
}
