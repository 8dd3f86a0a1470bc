/*
 * Sends one platform API request on an AsyncTask background thread and records the reply in
 * Constants. Callers chain setUrl and addPostData before execute, because doInBackground reads
 * mApiUrl and mPostData off the UI thread. postData adds device fields, builds the full URL and
 * posts through HttpControler. onPostExecute then runs on the UI thread and stores any login code
 * and the whole reply.
 */
package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

class Http_Platform2 extends AsyncTask<String, Integer, JSONObject> {
    private static final String TAG = "Http_Platform2";
    private String mApiUrl = "";
    private HashMap<String, String> mPostData = new HashMap<String, String>();

    public Http_Platform2() {
    }

    public Http_Platform2 setUrl(String api_url) {
        ISLog.i(TAG, "setUrl : " +  api_url);
        this.mApiUrl = api_url;
        return this;
    }

    public Http_Platform2 addPostData (String key, String value) {
        ISLog.i(TAG, "addPostData : "
                + " name = " + key
                + " value = " + value);

        this.mPostData.put(key, value);
        return this ;
    }

    @Override
    protected JSONObject  doInBackground(String... params) {
        ISLog.i(TAG, "doInBackground");

        return postData();
    }

    private JSONObject postData() {
        ISLog.i(TAG, "postData");
        mPostData = HttpControler.getInstance().addDeviceData(mPostData);

        // Only the "deviceinfo.html" call also sends the bundle id and app version; other paths
        // send the device data plus the caller's fields.
        if ("deviceinfo.html".equals(mApiUrl)){
            mPostData.put("bundle_id", Constants.Bundle_ID);
            mPostData.put("app_version", Constants.APP_VERSION);
        }

        ISLog.i(TAG,"mPostData = " + mPostData.toString());
        ISLog.i(TAG,"mApiUrl = " + mApiUrl);

        String Url = HttpControler.getInstance().PlatformUrl(mApiUrl);

        return HttpControler.getInstance().ConnectServer(Url, mPostData);
    }

    @Override
    protected void onPreExecute() {
        ISLog.i(TAG, "onPreExecute");
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        ISLog.i(TAG, "onPostExecute");
        ISLog.i(TAG, "result = " + result);

        SaveLoginCode(result);

        Constants.RegDeviceResult = result;

    }

    /**
     * Returns false and leaves Constants.LoginCode unchanged when "code" is empty or "1"; any
     * other value, such as "7", is stored and returns true.
     */
    static boolean SaveLoginCode(JSONObject result) {
        ISLog.i(TAG, "SaveLoginCode");

        JsonValid json = new JsonValid(result);
        String code = json.getValue("code");

        if ("".equals(code) || "1".equals(code)) {
            return false;
        } else {
            Constants.LoginCode = code;
            return true;
        }
    }
}
