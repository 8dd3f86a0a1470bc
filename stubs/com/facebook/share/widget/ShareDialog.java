// Stand-in for Facebook's share dialog: the stand-in screen com.facebook.FacebookActivity, started for result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB01;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** The stand-in screen shows every content type. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // Every success gives an empty result here; Facebook's result carries the post id when one
        // is returned.
        callbackManager.register(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public void show(ShareLinkContent content) {
        System.out.println("[Facebook] share dialog " + content);
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class).putExtra("action", "share")
                .putExtra("link", String.valueOf(content.getContentUrl())).putExtra("title", content.getContentTitle())
                .putExtra("picUrl", content.getImageUrl() == null ? null : content.getImageUrl().toString())
                .putExtra("message", content.getContentDescription()), REQUEST_CODE);
    }
}
