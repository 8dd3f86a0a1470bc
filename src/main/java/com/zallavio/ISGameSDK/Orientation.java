/*
 * Applies the orientation set in Constants.ORIENTATION to a given Activity through the static
 * setOrientation. The singleton only stores an Activity.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class Orientation {

    private static final String TAG = "Orientation";

    private static Activity mActivity;

    private static Orientation singleton = null;

    public static Orientation getOrientation(Activity activity){
        // A new instance is created only while no Activity has been stored; after that the same
        // instance is returned.
        if (mActivity == null) {
            singleton = new Orientation(activity);
        }

        return  singleton;
    }

    private Orientation(Activity activity){
        mActivity = activity;
    }

    public static void setOrientation(Activity activity) {

        ISLog.i(TAG,"setOrientation");
        // Only the two sensor orientations are applied. Any other value, such as plain portrait,
        // leaves the Activity's orientation request unchanged.
        if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            ISLog.i(TAG,"Orientation Portrait");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            ISLog.i(TAG,"Orientation Landscape");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            ISLog.i(TAG,"Orientation Not Sensor");
        }
    }

}
