/*
 * Sends each SDK event to three trackers: the AF and GA singletons first, then the static
 * ISADJust. Init, role naming and billing are internal entry points, and trackEvent is the public
 * one that routes events by name length. Init depends on two static readiness flags in Constants
 * and does nothing until both are set.
 */
package com.zallavio.ISGameSDK;

public class ISGame_EventController {

    private static String TAG = "ISGame_EventController";

    // SDK 初始化事件
    protected static void trackInitEvent() {
        ISLog.i(TAG, "trackInitEvent");
        ISLog.i(TAG, "InitState : AF = " + Constants.InitAFCheck  + " Billing = " + Constants.InitBillingCheck);
        // Both flags must be true. If either is still false, the event is only logged and is not
        // queued for later.
        if (Constants.InitAFCheck && Constants.InitBillingCheck) {
            ISLog.i(TAG, "Start trackInitEvent");
            ISAF.getInstance().trackEvent(Constants.Event_FinishLaunching,null);  // Append FinishLaunching Event
            ISGA.getInstance().sendTrackEvent(Constants.Event_FinishLaunching,Constants.Event_GA_Action,null,null,false,false,null,null); // Append FinishLaunching Event For GA
            ISADJust.trackInitEvent();
        }

    }

    //角色命名事件
    protected static void trackNickNameEvent(){
        ISLog.i(TAG, "trackNickNameEvent");
        ISAF.getInstance().trackEvent(Constants.Event_CreateRole,null);  // Append CreateRole Event
        ISGA.getInstance().sendTrackEvent(Constants.Event_CreateRole,Constants.Event_GA_Action,null,null,false,false,null,null); // Append CreateRole Event For GA
        ISADJust.trackNickNameEvent();

    }

    //購買事件
    protected static void trackBillingEvent(){
        ISLog.i(TAG, "trackBillingEvent");
        ISLog.i(TAG, "Price = " + Constants.Product_Price);
        ISAF.getInstance().trackBillingEvent();
        ISGA.getInstance().sendBillingTrackEvent();
        ISADJust.trackBillingEvent();

    }

    //自定事件
    public static void trackEvent(String event_name, String values ){
        ISLog.i(TAG, "trackEvent");
        // Routing depends on length alone. A 6-character name such as "abc123" goes only to
        // ADJust, and its values are dropped. "level_up" (8 characters) goes to AF and GA with its
        // values. A null name throws here.
        if(event_name.length() != 6){ //Track AF GA Event
            ISLog.i(TAG, "track AF GA Event");
            ISAF.getInstance().trackEvent(event_name,values);
            ISGA.getInstance().sendTrackEvent(event_name,values,null,null,false,false,null,null);

        } else { // 6-letter names are ADJust event tokens
            ISLog.i(TAG, "track ADJust Event");
            ISADJust.trackEvent(event_name);

        }

    }
}
