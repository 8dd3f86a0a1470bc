/*
 * Wraps the Adjust SDK. A lazily created instance sets up tracking, and static helpers send events
 * whose tokens and purchase values come from Constants. InitialADJust must run before any track
 * call. trackBillingEvent needs Constants.Product_Price, Product_Currency and Product_Order_ID to
 * be filled in, because ISBilling.ClearStaticData resets the price to 0 and the order id to "".
 */
package com.zallavio.ISGameSDK;

import android.app.Application;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

public class ISADJust {
    private static String TAG = "ISADJust";

    private static ISADJust instance = null;

    public static ISADJust getInstance(){
        if( instance == null ){
            instance = new ISADJust();
        }

        return instance;
    }

    public void InitialADJust(Application application, Context context, Application.ActivityLifecycleCallbacks callbacks) {
        ISLog.i(TAG, "Initial ADJust Start");

        String app_token = Constants.ADJust_APPToken;
        // The environment is always sandbox and logging is always verbose, whatever build runs
        // this.
        String environment = AdjustConfig.ENVIRONMENT_SANDBOX;

        AdjustConfig config = new AdjustConfig(context, app_token, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);

        // The caller's lifecycle callbacks are attached only after Adjust.onCreate has received
        // its config.
        application.registerActivityLifecycleCallbacks(callbacks);
        ISLog.i(TAG, "Initial ADJust Done");

    }

    protected static void trackEvent(String EventToken) {
        ISLog.i(TAG, "trackEvent");
        AdjustEvent event = new AdjustEvent(EventToken);
        Adjust.trackEvent(event);
    }

    protected static void trackInitEvent() {
        ISLog.i(TAG, "trackInitEvent");
        AdjustEvent event = new AdjustEvent(Constants.ADJust_Event_FinishLaunching);
        Adjust.trackEvent(event);
    }



    protected static void trackNickNameEvent() {
        ISLog.i(TAG, "trackNickNameEvent");
        AdjustEvent event = new AdjustEvent(Constants.ADJust_Event_CreateRole);
        Adjust.trackEvent(event);
    }

    protected static void trackBillingEvent() {
        ISLog.i(TAG, "trackBillingEvent");
        AdjustEvent event = new AdjustEvent(Constants.ADJust_Event_Purchase);
        event.setRevenue(Constants.Product_Price ,Constants.Product_Currency );
        event.setOrderId(Constants.Product_Order_ID);

        Adjust.trackEvent(event);
    }



}
