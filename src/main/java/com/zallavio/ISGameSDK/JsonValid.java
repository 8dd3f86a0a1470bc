/*
 * Reads fields from a server JSON response and treats missing or mistyped keys as empty values
 * instead of exceptions. The data sits in a static field, so each new JsonValid replaces what
 * every existing instance reads.
 */
package com.zallavio.ISGameSDK;

import org.json.JSONException;
import org.json.JSONObject;

class JsonValid {
    private static JSONObject RespData;
    private static final  String TAG="JsonValid";

    public  JsonValid(JSONObject resp_data) {

        RespData = resp_data;
        try {

            ISLog.i(TAG,"JSON resp: " + RespData.toString());

        } catch (Exception e) {

            try {
                // If logging the object throws, as it does for a null response, the data falls
                // back to an empty object so later lookups return empty values.
                RespData = new JSONObject("{}");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            ISLog.i(TAG,"json 無法解析");
        }

    }

    public boolean isValid(){

        boolean valid = false;

        if (RespData.toString() !=null) {

            try {
                ISLog.i(TAG,"valid =true");
                // Only the string "true" under "valid" counts. A missing key throws and gives
                // false.
                valid = "true".equals(RespData.getString("valid")) ;
            } catch (JSONException e) {
                ISLog.i(TAG,"valid =false");
                return valid;
            }
        } else  {
            ISLog.i(TAG,"RespData ==null");
        }
        return valid;
    }

    public String Code() {
        // For example, {"valid":"true","code":"A1"} gives "A1", while
        // {"valid":"false","code":"A1"} gives null.
        if (!isValid()) return null;
        return parseString("code");
    }

    public String getValue(String name) {

        ISLog.i(TAG,parseString(name));
        return parseString(name);
    }

    private String parseString(String key) {
        if (RespData.has(key)) {
            try {
                return RespData.getString(key);
            } catch (JSONException e) {
                return "";
            }
        } else {
            // A missing key and a value that fails to convert both give "" rather than null.
            return "";
        }

    }

    public JSONObject getObject(String key) {
        if (RespData.has(key)) {
            try {
                return RespData.getJSONObject(key);
            } catch (JSONException e) {
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }
    }

}
