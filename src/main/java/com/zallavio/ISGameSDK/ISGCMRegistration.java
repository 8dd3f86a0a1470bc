/*
 * Obtains a GCM registration id for the device, caches it in SharedPreferences tagged with the app
 * version code, and reports it to the backend. The constructor gets the GoogleCloudMessaging
 * instance and records whether that worked. Registar then checks the callback names, the sender id
 * and Play Services before reading the cached id. An empty or stale cached id starts
 * registerInBackground, which registers on an AsyncTask worker, stores the new id with the current
 * version, sets Constants.GCMInitialed and posts the id through sendGCMInfo. The current id is
 * kept in the static Constants.Google_Push_ID.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

// 向GCM註冊
class ISGCMRegistration {
    // 宣告
    private static final String TAG = "ISGCMRegistration";
    /**
     * Preference keys. Storing the version next to the id lets getRegistrationId reject an id
     * saved by a different build.
     */
    private static final String PROPERTY_REG_ID = "IS_Registration_ID";
    private static final String PROPERTY_APP_VERSION = "IS_AppVersion";
    private GoogleCloudMessaging gcm = null;
    /**
     * Set only in the constructor. While it is false, Registar returns without doing anything.
     */
    private boolean bSystemAviable = false;

    // Unity Object Name
    public String sUnityCallBackObjectName = "xxx";
    // Unity Funtion Name
    public String sFnOnFinishRegName = "yyy";

    public ISGCMRegistration() {
        try {
            ISLog.i(TAG, "Gcm init");
            gcm = GoogleCloudMessaging.getInstance(Constants.SDKApplication);
            bSystemAviable = true;
        } catch (Exception e) {
            ISLog.i(TAG, "Gcm init error :" + e);
            ISLog.i(TAG, e.toString());
            bSystemAviable = false;
        }
    }

    protected void Registar() {
        ISLog.i(TAG, "Registar");
        if (bSystemAviable) {
            // Registration is skipped only when both names are empty; one non-empty name is enough
            // to continue.
            if (sUnityCallBackObjectName.length() <= 0 && sFnOnFinishRegName.length() <= 0) {
                ISLog.i(TAG, "Unity Object or CallBack Funtion does not assigned.");
            } else if (Constants.SenderId.length() <= 0) {
                ISLog.i(TAG, "Sender ID is Empty");
            } else {
                // 檢查Goole Play Service是否安裝
                if (checkPlayServices()) {
                    // 取得裝置的註冊ID
                    Constants.Google_Push_ID = getRegistrationId();
                    // 裝置是否已註冊
                    if (Constants.Google_Push_ID.length() == 0) {
                        ISLog.i(TAG, "save reg id is empty.");
                        // 向GCM註冊
                        registerInBackground();
                    } else {
                        returnRegistrationResult();
                    }
                } else {
                    ISLog.i(TAG,
                            "No vaild Google Play Services APK found.");
                }
            }
        }
    }

    /**
     * 檢查Google Play Services APK是否安轉
     */
    private boolean checkPlayServices() {
        boolean boolRet = false;
        ISLog.i(TAG, "checkPlayServices");
        try {
            // Only ConnectionResult.SUCCESS yields true. Recoverable and unsupported errors both
            // return false, and only the unsupported case is logged; no dialog is shown to the
            // user.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Constants.SDKApplication);
            ISLog.i(TAG, "Result: " + resultCode);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    ISLog.i(TAG, "This Device is not supported with Google Play Services.");
                }
            } else {
                boolRet = true;
            }
        } catch (Exception e) {
            ISLog.i(TAG, e.toString());
            // Any exception from the Play Services check is logged frame by frame, and boolRet
            // stays false.
            for (StackTraceElement s : e.getStackTrace()) {
                ISLog.i(TAG, s.toString());
            }
        }
        return boolRet;
    }

    /**
     * 取得已儲存的註冊ID 如果沒有註冊或現有的註冊無法使用 則回傳空值
     */
    public String getRegistrationId() {
        ISLog.i(TAG, "getRegistrationId");
        final SharedPreferences prefs = getGCMPreferences(Constants.SDKApplication);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        ISLog.i(TAG, "registrationId = " + registrationId);
        if (registrationId.length() == 0) {
            ISLog.i(TAG, "Registration is not found");
            return "";
        }
        // 檢查App版本 如果已經改變重新註冊
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        // The MIN_VALUE default never matches a positive versionCode, so an id stored without a
        // version counts as stale. Example: an id saved at versionCode 12 and read at 13 returns
        // "", and Registar registers again.
        int currentVersion = getAppVersion(Constants.SDKApplication);
        if (registeredVersion != currentVersion) {
            ISLog.i(TAG, "App version is changed.");
            return "";
        }
        return registrationId;
    }

    // 起背景
    private void registerInBackground() {
        ISLog.i(TAG, "registerInBackground");
        // 送訊息給GCM伺服器 ID to your app server.
        if(gcm != null) {
            try {
                // gcm.register makes a blocking network call, so it runs on the AsyncTask worker,
                // and Registar returns before registration finishes.
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected String doInBackground(Object... params) {
                        ISLog.i(TAG, "doInBackground");
                        String msg = "";
                        try {
                            // The id must be placed in Constants before storeRegistrationId runs,
                            // because that method reads it from there rather than taking a
                            // parameter.
                            Constants.Google_Push_ID = gcm
                                    .register(Constants.SenderId);
                            msg = Constants.Google_Push_ID;
                            ISLog.i(TAG,
                                    " Registration is finished: "
                                            + msg);
                            returnRegistrationResult();
                            // Persist the regID - no need to register again.
                            storeRegistrationId(Constants.SDKApplication);

                            // These steps run only after register succeeds. If register throws,
                            // nothing is stored, GCMInitialed is not set and the server is not
                            // told, so the next Registar call finds an empty cache and tries
                            // again.
                            Constants.GCMInitialed = true;
                            sendGCMInfo();

                        } catch (Exception ex) {
                            ISLog.i(TAG, "Registration is error : " + ex);
                            ex.printStackTrace();
                            // Marks the task cancelled, so onCancelled runs in place of
                            // onPostExecute.
                            cancel(true);
                        }
                        return Constants.SenderId;
                    }

                    @Override
                    protected void onPostExecute(Object msg) {
                        ISLog.i(TAG, "onPostExecute");
                    }
                }.execute(null, null, null);
            } catch (Exception ex) {
                ISLog.i(TAG, ex.toString());
            }
        }
        else{
            ISLog.i(TAG, "registerInBackground(): gcm is null");
        }
    }
    public String returnRegistrationResult() {
        // Returns "" when both callback names are empty, and otherwise the current id, which may
        // itself still be "".
        return (sUnityCallBackObjectName.length() <= 0 && sFnOnFinishRegName.length() <= 0 ? ""
                : Constants.Google_Push_ID);
    }

    /**
     * 儲存註冊ID用程式版本代號
     */
    private void storeRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        ISLog.i(TAG,
                "Saving Google_Push_ID on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, Constants.Google_Push_ID);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes to disk synchronously; here it runs on the worker thread.
        editor.commit();
    }

    /**
     * 取得程式版本號碼
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception. From getRegistrationId it escapes
            // Registar; inside doInBackground it is caught by the task's catch.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * 共用保留空間
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file is named after this class and is private to the app, so the cached id survives
        // restarts and every instance reads the same entries.
        return context.getSharedPreferences(ISGCMRegistration.class
                .getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * 傳送 GCM資訊給Server
     */
    public void sendGCMInfo() {
        ISLog.i(TAG, "sendGCMInfo");
        // 建立POST資料
        new Http_Platform2().setUrl(Constants.API_EXTRA_DATA)
                .addPostData("platform", "Android")
                .addPostData("push_id", Constants.Google_Push_ID)
                .addPostData("phone_number", "").execute();
    }
}
