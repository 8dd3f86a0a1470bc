/*
 * Holds the SDK's shared state as public static fields that any class reads and assigns directly,
 * with no accessors. Steps of a flow pass values through these fields: BindingMethodISGame picks
 * its request from Type and ReloginKey and hands LoginCode to the game callback,
 * Http_Payment_Token stores PAY_USER_TOKEN for Http_Payment_Check to post, and the check stores
 * its verdict in the CheckMsg fields. Each value stays until something overwrites it, so a later
 * flow can see values left by an earlier one.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;

import com.facebook.AccessToken;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SDK 共用狀態：活動、callback、對話框旗標、使用者與儲值資料、API 名稱與 meta-data 設定值。
 */
public class Constants {

	// ----- Activity / Application -----
	public static Activity UnityActivity;
	public static Activity SDKActivity;
	public static Application SDKApplication;

	// ----- Callback -----
	public static ISGameCallback mISGameCallback;
	public static ISGoogleCallback mGoogleCallback;
	public static ISFBLoginCallback mFBLoginCallback;
	public static ISFBLogoutCallback mFBLogoutCallback;
	public static ISFBShareCallback mFBShareCallback;
	public static ISBillingCallback mBillingCallback;

	// ----- Dialog -----
	public static boolean bDialogLogin = false;
	public static boolean bDialogBinding = false;
	public static boolean bDialogBindingSuccess = false;
	public static boolean bDialogMaintain = false;
	public static DialogLogin mDialogLogin;
	public static DialogBindingGuest mDialogBinding;
	public static DialogBindingSuccess mDialogBindingSuccess;
	public static DialogMaintain mDialogMaintain;

	// ----- Flag -----
	public static boolean DEBUG = false;
	public static boolean SDK_Callback_Log = false;
	public static boolean SDKMode = false;
	public static boolean API_TestMode = false;
	public static boolean FB_Login = false;
	public static boolean GCMInitialed = false;
	public static boolean InitAFCheck = false;
	public static boolean InitBillingCheck = false;
	public static boolean Recoup_Receipt = false;
	public static boolean Test_Recoup_Receipt_Have_All_Data = false;
	public static boolean Test_Recoup_Receipt_Have_Product_List = false;
	public static boolean Test_Buy_Add_OrderID = false;
	public static boolean Test_Product_Consume = false;
	public static int ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	/**
	 * BindingMethodISGame acts on "fast_login" (guest login) and "relogin"; with any other value,
	 * including the empty default, it finishes without sending a request.
	 */
	public static String Type = "";
	/**
	 * Set to "Fast" by BindingMethodISGame after a valid guest or relogin reply.
	 */
	public static String LoginStatus = "";
	public static String SDKLogText = "";
	public static String SDKLogUserInfoText = "";

	// ----- User -----
	public static String LoginCode = "";
	/**
	 * Posted as relogin_key to API_RELOGIN when Type is "relogin", so it must be set before that
	 * activity starts.
	 */
	public static String ReloginKey = "";
	public static String UID = "";
	/**
	 * Read by Http_Payment_Token when its background task runs and posted as GameUid; AREA_ID and
	 * SERVER_ID go the same way as GameArea and GameServer.
	 */
	public static String GAME_UID = "";
	public static String Game_VERSION = "";
	public static String GAME_BUILD = "";
	public static String LOGIN_UID = "";
	public static String LOGIN_PLATFORM = "";
	public static String NICKNAME = "";
	public static String AREA_ID = "";
	public static String AREA_NAME = "";
	public static String SERVER_ID = "";
	public static String SERVER_NAME = "";
	public static String LOCALE = "";
	public static AccessToken FB_AccessToken;
	public static JSONObject RegDeviceResult;

	// ----- Device / APK -----
	public static String DEVICE = "";
	public static String ADVERTISING_ID = "";
	public static String MAC = "";
	public static String IMEI = "";
	public static String Bundle_ID = "";
	public static String APP_VERSION = "";
	public static String Google_Push_ID = "";
	// GCM 專案編號
	public static String SenderId = "YOUR_SENDER_ID";

	// ----- Purchase -----
	public static String ISG_PID_URL = "";
	public static String ISG_PAYMENT_USER_REGISTER = "";
	/**
	 * Posted to as given by Http_Payment_Check, unlike the login API names, which Http_Platform
	 * passes through PlatformUrl first.
	 */
	public static String ISG_PAYMENT_TOKEN_CHECK = "";
	public static String Client_Product_List = "";
	public static HashMap<String, String> Product_List = new HashMap<String, String>();
	public static String Product_ID = "";
	/**
	 * Overwritten with the order_id of each payment check reply, or an empty string when the reply
	 * lacks it.
	 */
	public static String Product_Order_ID = "";
	public static String Product_RecoupType = "";
	public static String Product_Type = "";
	public static String Product_Currency = "";
	public static float Product_Price = 0;
	/**
	 * Filled from the token of a msg_code "200" registration reply; Http_Payment_Check posts it as
	 * token, so registration has to succeed first or the check sends the old or empty value.
	 */
	public static String PAY_USER_TOKEN = "";
	public static String RECEIPT = "";
	/**
	 * These three are overwritten by every payment check reply; a msg_code of "200" sends the flow
	 * to CheckConsume, anything else to PurchaseError.
	 */
	public static String CheckMsg_msg_code = "";
	public static String CheckMsg_msg = "";
	public static String CheckMsg_Del_Receipt = "";

	// ----- Meta-data -----
	public static String CLIENT_ID = "";
	public static String REDIRECT_URI = "";
	public static String FB_APPID = "";
	public static String GA_APPID = "";
	public static String GoogleConsoleKey = "";
	public static String Google_APPID = "";
	public static String AF_CurrencyCode = "";
	public static String AF_DevKey = "";
	public static boolean AF_DeviceTrackingDisabled = false;
	public static String ADJust_APPToken = "";
	public static String Event_FinishLaunching = "";
	public static String Event_CreateRole = "";
	public static String Event_Purchase = "";
	public static String Event_GA_Action = "";
	public static String ADJust_Event_FinishLaunching = "";
	public static String ADJust_Event_CreateRole = "";
	public static String ADJust_Event_Purchase = "";

	// ----- API -----
	public static String API_LOGIN_FB = "";
	public static String API_LOGIN_GOOGLE = "";
	public static String API_LOGIN_ISGAME = "";
	/**
	 * Used by BindingMethodISGame for guest login, as API_RELOGIN is for relogin.
	 */
	public static String API_LOGIN_GUEST = "";
	public static String API_CHANGE_DEVICE = "";
	public static String API_BINDING_GUEST = "";
	public static String API_BINDING_CHECK = "";
	public static String API_RELOGIN = "";
	public static String API_EXTRA_DATA = "";
	public static String API_EXTRA_DATA_Lite = "";

	// ----- WebView -----
	public static String WV_TERMS = "";
	public static String WV_PRIVACY = "";
	public static String WV_REPORT_MAIN = "";
	public static String WV_GAME_PAGE = "";
}
