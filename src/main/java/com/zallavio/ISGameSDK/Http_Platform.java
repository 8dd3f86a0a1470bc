package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Login and binding request to the platform for a BindingMethod: shows its progress dialog while
 * the post runs, keeps the login code of the reply and hands the reply to done.
 */
class Http_Platform extends AsyncTask<String, Integer, JSONObject> {
    private static final String TAG = "Http_Platform";
    private BindingMethod mCallback;
    private String mApiUrl = "";
    private HashMap<String, String> mPostData = new HashMap<String, String>();

    public Http_Platform(BindingMethod callback) {
        mCallback = callback;
    }

    public Http_Platform setUrl(String api_url) {
        ISLog.i(TAG, "setUrl : " + api_url);
        this.mApiUrl = api_url;
        return this;
    }

    public Http_Platform addPostData(String key, String value) {
        ISLog.i(TAG, "addPostData : name = " + key + " value = " + value);
        this.mPostData.put(key, value);
        return this;
    }

    /**
     * Third-party login: the platform keeps one uid per token owner of that app.
     */
    public Http_Platform addParty3rdParameters(String token, String appId) {
        return addPostData("access_token", token).addPostData("app_id", appId);
    }

    /**
     * Third-party binding: binds the token owner to the guest uid.
     */
    public Http_Platform addParty3rdParameters(String token, String appId, String uid) {
        return addParty3rdParameters(token, appId).addPostData("uid", uid);
    }

    @Override
    protected void onPreExecute() {
        ISLog.i(TAG, "onPreExecute");
        mCallback.showProgressDialog();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        ISLog.i(TAG, "doInBackground");
        mPostData = HttpControler.getInstance().addDeviceData(mPostData);

        return HttpControler.getInstance().ConnectServer(
                HttpControler.getInstance().PlatformUrl(mApiUrl), mPostData);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        ISLog.i(TAG, "onPostExecute");
        ISLog.i(TAG, "result = " + result);

        mCallback.dismissProgressDialog();

        Http_Platform2.SaveLoginCode(result);
        mCallback.done(result);
    }
}
