// Stand-in for Facebook's login manager: the login is the stand-in screen com.facebook.FacebookActivity, started for result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The screen's RESULT_OK makes a new current AccessToken with a fresh token for the permissions it
 * granted (its "permissions" extra, or else all that were asked).
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    private static final LoginManager instance = new LoginManager();
    private ArrayList<String> asked = new ArrayList<>();
    private DefaultAudience defaultAudience;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            List<String> granted = data == null ? null : data.getStringArrayListExtra("permissions");
            // Every success makes a fresh random token here, with no user id or expiry, unlike
            // Facebook's login, where the token comes from its server.
            AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), granted != null ? granted : asked);
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }

    /**
     * No check of the permission kind here; Facebook's SDK throws when a read login asks for a
     * publish permission, and the reverse.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        asked = new ArrayList<>(permissions);
        System.out.println("[Facebook] login asks " + asked);
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra("action", "login").putStringArrayListExtra("permissions", asked)
                .putExtra("default_audience", String.valueOf(defaultAudience)), REQUEST_CODE);
    }

    public void logOut() {
        System.out.println("[Facebook] logOut");
        AccessToken.setCurrentAccessToken(null);
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
    }
}
