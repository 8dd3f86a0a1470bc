/*
 * Wraps android.util.Log. It prints only when Constants.DEBUG is set and puts "ISGame " before
 * each tag. When SDK_Callback_Log is on and ISGame has an Activity, i and ex also append each line
 * to the shared Constants.SDKLogText.
 */
package com.zallavio.ISGameSDK;

import android.util.Log;

public class ISLog {

    public static void d(){
        if(Constants.DEBUG) {
            Log.d("ISGame ","Debug Test");
        }
    }

    public static void d(String value){
        if(Constants.DEBUG) {
            Log.d("ISGame ",value);
        }
    }


    public static void i(String TAG, String value){

        if(Constants.DEBUG) {

            Log.i("ISGame "+ TAG,value);

            if (Constants.SDK_Callback_Log && CheckValue.checkValue(ISGame.getActivity())){
                // For example, tag "ISGoogle" with value "Login" appends "ISGoogle :  Login" and a
                // newline. Nothing here trims the text.
                Constants.SDKLogText += TAG + " :  " + value + "\n";
            }
        }

    }

    public static void ex(String TAG, String value){
        if(Constants.DEBUG) {
            Log.i("ISGame " + TAG," Exception : "  + value);

            if (Constants.SDK_Callback_Log && CheckValue.checkValue(ISGame.getActivity())){
                Constants.SDKLogText += "ISGame " + TAG + " :  Exception : " + value;
            }
        }
    }

    private static void e(String TAG, String TAG2,String value){
        if(Constants.DEBUG) {
            Log.e("ISGame " + TAG + " " + TAG2,value);
        }
    }

    private static void e(String TAG, String value){
        if(Constants.DEBUG) {
            Log.e("ISGame "+ TAG,value);
        }
    }

}
