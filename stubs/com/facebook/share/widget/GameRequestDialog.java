// Stand-in for Facebook's game request dialog: the stand-in screen com.facebook.FacebookActivity, started for result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

/** On RESULT_OK the recipients are the screen's "to" extra (those the user picked), or else the content's. */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xFB02;
    private final Activity activity;
    private GameRequestContent shown;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    /**
     * Recipients only here; Facebook's Result also gives the request id.
     */
    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            List<String> picked = data == null ? null : data.getStringArrayListExtra("to");
            return new Result(picked != null ? picked : shown.getRecipients());
        });
    }

    public void show(GameRequestContent content) {
        shown = content;
        System.out.println("[Facebook] game request " + content.getMessage() + " to " + content.getRecipients());
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class).putExtra("action", "game_request")
                .putExtra("message", content.getMessage()).putStringArrayListExtra("to", content.getRecipients())
                .putExtra("action_type", String.valueOf(content.getActionType()))
                .putExtra("object_id", content.getObjectId()), REQUEST_CODE);
    }
}
