/*
 * Wraps the AppsFlyer SDK around values held in Constants. InitialAF configures and starts
 * tracking and registers a conversion listener. It then sets Constants.InitAFCheck before calling
 * ISGame_EventController.trackInitEvent, as the product-list task does with its own billing flag.
 * trackEvent sets the customer user id on every call before passing the event on.
 * trackBillingEvent routes purchase values through trackEvent, and getConversionData reads back
 * conversion data from the default shared preferences.
 */
package com.zallavio.ISGameSDK;

import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class ISAF {

    private final static String TAG = "ISAF";
    private static ISAF instance = null;

    private ISAF() {}

    public static ISAF getInstance() {
        if( instance == null ) {
            instance = new ISAF();
        }

        return instance;
    }


    protected void InitialAF() {
        ISLog.i(TAG, "InitialAF Start");

        AppsFlyerLib.getInstance().setGCMProjectNumber(Constants.Google_APPID);

        AppsFlyerLib.getInstance().setCurrencyCode(Constants.AF_CurrencyCode);

        // Device tracking is switched off only when this flag is true; otherwise the SDK default
        // stays in place.
        if( Constants.AF_DeviceTrackingDisabled == true ){

            AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
        }

        AppsFlyerLib.getInstance().startTracking(
            Constants.SDKApplication,
            Constants.AF_DevKey
        );

        AppsFlyerLib.getInstance().registerConversionListener(
            Constants.SDKApplication,
            new AFConversionListener(Constants.SDKApplication)
        );


        Constants.InitAFCheck = true;
        ISGame_EventController.trackInitEvent();

        ISLog.i(TAG, "InitialAF Done");
    }

    public void trackEvent(String eventName, String eventValues) {
        ISLog.i(TAG, "trackEvent");

        ISLog.i(TAG, "SDKMode = " + Constants.SDKMode);
        // With SDKMode true the id leaves out UID: AREA_ID "1", SERVER_ID "2" and GAME_UID "3"
        // give "1_2_3". With SDKMode false UID is appended, so UID "u" gives "1_2_3_u".
        if(Constants.SDKMode) {
            // 不區分 Uid
            AppsFlyerLib.getInstance().setCustomerUserId(Constants.AREA_ID +"_"+ Constants.SERVER_ID +"_"+ Constants.GAME_UID);

            ISLog.i(TAG, "CustomerUserID =" + Constants.AREA_ID + "_" + Constants.SERVER_ID + "_" + Constants.GAME_UID);
        } else {
            // 區分 Uid
            AppsFlyerLib.getInstance().setCustomerUserId(Constants.AREA_ID +"_"+ Constants.SERVER_ID +"_"+ Constants.GAME_UID+"_"+ Constants.UID);

            ISLog.i(TAG, "CustomerUserID = " + Constants.AREA_ID +"_"+ Constants.SERVER_ID +"_"+ Constants.GAME_UID+"_" + Constants.UID);
        }
        // eventValues must be a JSON object string; a JSONException is only logged and not
        // rethrown.
        try {
            AFUtils.trackAFEvent(Constants.SDKApplication, eventName, eventValues);
        } catch (JSONException e) {
            ISLog.i(TAG, "eventValues format invalidate!!");
        }

    }

    public void trackBillingEvent(){
        ISLog.i(TAG, "trackBillingEvent");

        // A failing put is printed, and the object is still passed to trackEvent with whatever
        // keys were added before it.
        JSONObject j = new JSONObject();
        try {
            j.put("af_revenue", Constants.Product_Price);
            j.put("af_content_type", Constants.Product_Type);
            j.put("af_content_id", Constants.Product_ID);
            j.put("af_currency", Constants.Product_Currency);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent(Constants.Event_Purchase, j.toString());

    }

    public String getConversionData() {
        ISLog.i(TAG, "getConversionData");

        String AF_Info = PreferenceManager.getDefaultSharedPreferences(Constants.SDKApplication).getString("af_conversiondata", "{}");

        // "{}" is both the default for a missing key and an empty record. Either way it is
        // replaced by a message asking the user to check the network and reopen the app.
        if ("{}".equals(AF_Info)) {
            AF_Info = "未取得AF資訊，請確認網路是否正常，並重新開啟本程式再使用這項功能";
        }

        ISLog.i(TAG, "AF Info = " + AF_Info);

        return AF_Info;
    }

    public void setUserEmails(String... userEmails){
        ISLog.i(TAG, "setUserEmails");

        AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, userEmails);
    }
}
