/*
 * Starts ISGoogleAuthUtility with an "action" extra of "login" or "logout". That Activity does the
 * Google work and reports through Constants.mGoogleCallback. Both calls are refused with only a
 * log when CheckValue.checkValue rejects that callback.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.content.Intent;

public class ISGoogle {

    private static final String TAG = "ISGoogle";
    public static Activity mActivity;
    private static ISGoogle  instance = null;

    private ISGoogle(Activity activity) {
        mActivity = activity;
    }

    /**
     * Only the Activity from the first call is stored. Later calls return the same instance and
     * ignore their argument.
     */
    public static ISGoogle getInstance(Activity activity) {
        if(instance == null)
            instance = new ISGoogle(activity);
        return instance;
    }

    public void Login() {
        ISLog.i(TAG, "Start Google Login");


        if (!CheckValue.checkValue(Constants.mGoogleCallback)){
            ISLog.i(TAG, "Google未初始化");
        } else {

            Intent _intent = new Intent();

            // The target is named as a class in mActivity's package, so that Activity must be
            // declared in the app manifest.
            _intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISGoogleAuthUtility");

            _intent.putExtra("action", "login");

            mActivity.startActivity(_intent);

        }
    }

    public void Logout() {
        ISLog.i(TAG, "Start Google Logout");

        if (!CheckValue.checkValue(Constants.mGoogleCallback)){
            ISLog.i(TAG, "Google未初始化");
        } else {

            Intent _intent = new Intent();

            _intent.setClassName(mActivity, "com.zallavio.ISGameSDK.ISGoogleAuthUtility");

            _intent.putExtra("action", "logout");

            mActivity.startActivity(_intent);


        }

    }
}
