/*
 * Looks up resources by name in the app's package at run time instead of through generated R
 * constants. Create must run first: it stores the Context in a static field that every lookup
 * except getStringFormContext reads. Only the first Context passed in is kept.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;
import android.content.pm.ActivityInfo;

class ResourceIDHelper {



    private  static final String TAG = "ResourceIDHelper";
    private static Context mContext;

    private static ResourceIDHelper instance = null;

    private ResourceIDHelper(Context context){
        mContext = context;
    }

    public static ResourceIDHelper Create(Context context){
        ISLog.i(TAG,"Create");
        if(instance == null){
            instance = new ResourceIDHelper(context);
        }
        return  instance;
    }


    public  static int getResidByLayout(String resName){
        ISLog.i(TAG,"getResidByLayout");
        // getIdentifier returns 0 when no resource of that type has the name, so callers get 0
        // rather than an exception.
        return mContext.getResources().getIdentifier(resName, "layout",mContext.getPackageName());
    }

    public static int getResidById(String resName){
        ISLog.i(TAG,"getResidById");
        return mContext.getResources().getIdentifier(resName, "id",mContext.getPackageName());
    }

    public static int getResidByDrawable(String resName){
        ISLog.i(TAG,"getResidByDrawable");
        return mContext.getResources().getIdentifier(resName, "drawable",mContext.getPackageName());
    }

    public static String getString(String resName){
        ISLog.i(TAG,"getString");
        int id = mContext.getResources().getIdentifier(resName, "string",mContext.getPackageName());
        // An unknown name gives id 0, and getString(0) throws Resources.NotFoundException.
        return   mContext.getResources().getString(id);
    }

    public static String getStringFormContext(Context context, String resName){
        ISLog.i(TAG,"getStringFormContext");
        int id = context.getResources().getIdentifier(resName,"string",context.getPackageName());
        // The same lookup against the given Context, so it works before Create has run.
        return context.getResources().getString(id);
    }

    public static int getLayout(String layout_portrait,String layout_land){
        ISLog.i(TAG,"getLayout");
        // For example, with ORIENTATION set to SENSOR_LANDSCAPE, or any value other than
        // SENSOR_PORTRAIT, the landscape layout name is used.
        if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            return getResidByLayout(layout_portrait);
        else
            return getResidByLayout(layout_land);
    }
}
