/*
 * Acts as the game's single entry point into the SDK. A lazily created singleton keeps the host
 * activity and application in static Constants fields, and almost every other method reads or
 * writes those same static fields rather than instance state. getInstance must run first, because
 * its constructor stores the activity that InitiaISGame and every launcher depend on. InitiaISGame
 * then loads package data, relative API paths, manifest metadata and device info before starting
 * the tracking and social SDKs. Login, binding and customer flows record a mode string in
 * Constants.Type and start ISGameLaunchActivity, while web pages open in an external browser with
 * query strings built from the saved player fields.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ISGame Class
 */
public class ISGame {
	private static final String TAG = "ISGame";
	/**
	 * The only instance, created on the first getInstance call; the class holds no other instance
	 * state, so all shared data lives in Constants.
	 */
	private static ISGame mThisInstance;

	/**
	 * 初始化遊戲到SDK
     */
	public void InitiaISGame(ISGameCallback isGameCallback) {
		ISLog.i(TAG,"InitiaISGame");

		// startLogout and FB_Logout call this callback without a null check, so InitiaISGame must
		// run before any logout.
		Constants.mISGameCallback	= isGameCallback;

		// Order matters: each step reads Constants.UnityActivity or SDKApplication, which only the
		// constructor sets, so getInstance must have run; InitialSDK comes last, after metadata
		// such as CLIENT_ID and ADJust_APPToken is in Constants.
		SetAPKData();
		SetDefaultAPI();
		GetMetaData();
		GetDeviceData();
		InitialSDK();
	}

	/**
	 * 設定 Google 註冊登入登出後相關的事件處理
	 * 
     */
	public void InitialGoogle(
			ISGoogleCallback googleCallback
	) {
		ISLog.i(TAG, "InitialGoogle");

		Constants.mGoogleCallback = googleCallback;
	}

	/**
	 * 設定 FB 註冊登入登出後相關的事件處理
	 * 
	 **/
	public void InitialFB(
		ISFBLoginCallback	fbLoginCallback,
		ISFBLogoutCallback	fbLogoutCallback,
		ISFBShareCallback	fbShareCallback
	) {
		ISLog.i(TAG, "InitialFB");

		Constants.mFBLoginCallback = fbLoginCallback;
		Constants.mFBLogoutCallback = fbLogoutCallback;
		Constants.mFBShareCallback = fbShareCallback;
	}

	/**
	 * 設定儲值相關的事件處理並取得預設資料
	 */
	public void InitialBilling(
		ISBillingCallback billingCallback
	) {
		ISLog.i(TAG, "InitialBilling");

		Constants.mBillingCallback = billingCallback;
		// Stores the callback, then requests default data; Change_API_TestMode repeats this same
		// request after flipping test mode.
		HttpControler.getInstance().GetDefaultData();
	}

	/**
	 * 建立SDK實體
     */
	// 本分類為：遊戲引入 SDK 使用。
	public static ISGame getInstance(Activity activity){
		ISLog.i(TAG, "getInstance");

		// The activity is used only on the first call; later calls return the existing instance
		// and ignore their argument, so a new host activity never replaces
		// Constants.UnityActivity.
		if (mThisInstance == null) {

			ISLog.i(TAG,"Start Instance");
			mThisInstance = new ISGame(activity);
			ISLog.i(TAG, "End Instance");

			// Runs once, right after construction, against whatever Constants.RegDeviceResult
			// holds at that moment; if nothing is set yet, only a log line results.
			mThisInstance.CheckRegDevice();

			// This instance is what getActivity returns, what FinishSDK finishes, and what the
			// alert dialogs use as their context.
			Constants.SDKActivity = new ISGameLaunchActivity();
		}

		return mThisInstance;
		}

	/**
	 * private ISGame(Activity activity)
	 */
	//Constructor
	private ISGame(Activity activity){
		// The activity and its application are held statically in Constants; ResourceIDHelper is
		// created from the same activity so later getString lookups for dialog text can resolve.
		Constants.UnityActivity = activity;
		Constants.SDKApplication = activity.getApplication();
		ResourceIDHelper.Create(Constants.UnityActivity);
	}

	/**
	 * 登入
	 */
	// 本分類為：遊戲引入 SDK 使用。

	//開啟SDK登入頁面
	public void startLogin() {
		// The no-argument form passes an empty relogin key.
		startLogin("");
	}
	public void startLogin(String ReloginKey) {
		ISLog.i(TAG, "startLogin");
		// The mode goes into Constants.Type before the launch screen starts; the intent itself
		// carries no mode, only the class name.
		setType("ISGame", "login");

		Constants.ReloginKey  = ReloginKey;

		Intent _Intent = new Intent();
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);
	}


	/**
	 * 帳號轉移
	 */
	public void startBinding(String Uid) {
		ISLog.i(TAG, "startBinding");
		// saveUid already stores Uid in Constants.UID, so the assignment below writes the same
		// value again.
		saveUid(Uid);
		setType("ISGame", "binding");

		Constants.UID = Uid;

		Intent _Intent = new Intent();
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);
	}

	public void openActivityPage(String url) {
		ISLog.i(TAG, "openActivityPage");

		if(url == null || url.isEmpty()){
			url = "https://www.game-portal.example/" + Constants.WV_GAME_PAGE;
		}
		url = url + "?" + buildLocalParam() + "&" + buildParams("activity");
		showPage(url);
	}

	public void openNewsPage(String url) {
		ISLog.i(TAG, "openNewsPage");

		// Same as openActivityPage, except that the type parameter is news.
		if(url == null || url.isEmpty()){
			url = "https://www.game-portal.example/" + Constants.WV_GAME_PAGE;
		}
		url = url + "?" + buildLocalParam() + "&" + buildParams("news");
		showPage(url);
	}

	public void openReportPage(String url, String options) {
		ISLog.i(TAG, "openReportPage");

		// Opens nothing unless all seven player fields pass checkUserData; the missing ones are
		// then listed in SDKLogUserInfoText for getSDKLogUserInfoText.
		if (checkUserData() == false) {
			ISLog.i(TAG, "You need Save GameInfo");
			return;
		}

		if(url == null || url.isEmpty()) {
			url = "https://www.game-portal.example/" + Constants.WV_REPORT_MAIN;
		}
		// Unlike the activity and news pages, the report URL carries the full player profile plus
		// a signed timestamp.
		url = url + "?" + buildReportParams(options);
		showPage(url);
	}

	private void showPage(String url) {
		ISLog.i(TAG, "showPage :" + url);

		// An ACTION_VIEW intent with the browsable category hands the URL to whichever browser app
		// handles it, outside this app's own activities.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		Constants.UnityActivity.startActivity(intent);
	}

	private String buildReportParams(String options) {
		ISLog.i(TAG, "buildReportParams");

		// The timestamp is in whole seconds and is used both as the ts parameter and inside the
		// hash, so the two match.
		String ts = String.valueOf(System.currentTimeMillis()/1000);
		// The four values are joined with no separator before hashing. For example, client "c1",
		// uid "7", game uid "g" and ts "100" hash the string "c17g100", and md5 returns 32
		// lowercase hex characters.
		String hash = md5(Constants.CLIENT_ID + Constants.UID + Constants.GAME_UID + ts);
		// Every free-form value goes through Uri.encode, while sdk, platform, ts and hash are
		// added raw; the sdk_version literal matches the one getSKDVer returns.
		String params = "sdk=" + "1"
				+          "&sdk_version=" + "2.2.0"
				+          "&game_version=" + Uri.encode(Constants.Game_VERSION)
				+          "&game_build=" + Uri.encode(Constants.GAME_BUILD)
				+          "&client_id=" + Uri.encode(Constants.CLIENT_ID)
				+          "&uid=" + Uri.encode(Constants.UID)
				+          "&login_platform=" + Uri.encode(Constants.LOGIN_PLATFORM)
				+          "&login_uid=" + Uri.encode(Constants.LOGIN_UID)
				+          "&game_uid=" + Uri.encode(Constants.GAME_UID)
				+          "&nickname=" + Uri.encode(Constants.NICKNAME)
				+          "&area_id=" + Uri.encode(Constants.AREA_ID)
				+          "&area_name=" + Uri.encode(Constants.AREA_NAME)
				+          "&server_id=" + Uri.encode(Constants.SERVER_ID)
				+          "&server_name=" + Uri.encode(Constants.SERVER_NAME)
				+          "&locale=" + Uri.encode(Constants.LOCALE)
				+          "&device=" + Uri.encode(Constants.DEVICE)
				+          "&platform=" + "Android"
				+          "&system_version=" + Uri.encode(android.os.Build.VERSION.RELEASE)
				+          "&ts=" + ts
				+          "&hash=" + hash
				+          "&note=" + Uri.encode(options);
		return params;
	}

	/**
	 * 登出
	 */
	public void startLogout() {
		ISLog.i(TAG,"startLogout");

		// Clears every player and session field that checkUserData and the report page read, so
		// openReportPage refuses until the game saves its info again; getCode returns ""
		// afterwards.
		Constants.LoginStatus = "";
		Constants.UID = "";
		Constants.GAME_UID = "";
		Constants.Game_VERSION = "";
		Constants.GAME_BUILD = "";
		Constants.LOGIN_UID = "";
		Constants.LOGIN_PLATFORM = "";
		Constants.NICKNAME = "";
		Constants.AREA_ID = "";
		Constants.AREA_NAME = "";
		Constants.SERVER_ID = "";
		Constants.SERVER_NAME = "";
		Constants.LoginCode = "";
		Constants.ReloginKey = "";

		// Both logouts run after LoginStatus is already cleared, so their status checks find it
		// empty. FB_Logout also calls ISLogoutCallback, so the callback receives "Success" twice
		// per startLogout.
		GoogleP_Logout();
		FB_Logout();

		Constants.mISGameCallback.ISLogoutCallback("Success");
		Constants.SDKLogText = "";
	}

	/**
	 *FB 登出
	 */
	public void FB_Logout() {
		ISLog.i(TAG, "FB_Logout");

		// The Facebook session is logged out unconditionally; the SDK's own status and mode are
		// reset only when the current login is FB.
		LoginManager.getInstance().logOut();

		if ("FB".equals(Constants.LoginStatus)) {
			Constants.LoginStatus = "";
			setType("ISGame", "");
		}
		// Reports success whether or not FB was the active login.
		Constants.mISGameCallback.ISLogoutCallback("Success");
	}

	/**
	 *Google 登出
	 */
	public void GoogleP_Logout() {
		ISLog.i(TAG, "GoogleP_Logout");

		if ("Google".equals(Constants.LoginStatus)) {
			Constants.LoginStatus = "";
		}

		// A fresh client is built from the host activity on every call, with the Plus API and the
		// login scope.
		GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(Constants.UnityActivity)
				.addApi(Plus.API, Plus.PlusOptions
						.builder()
						.addActivityTypes(MomentUtil.ACTIONS)
						.build()
				)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();

		// Access is revoked only when this client reports itself connected; the result callback
		// takes no action on either outcome.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							if (status.isSuccess()) {

							} else {
							}
						}
					});
		}
	}

	/**
	 *螢幕旋轉
	 */
	// 本分類為：遊戲引入 SDK 使用。
	public void setOrientation(int ori) {
		ISLog.i(TAG, "setOrientation");
		Constants.ORIENTATION = ori;
	}

	//New porttret langscape setting
	public void setSDKOrientation(boolean sensor) {
		ISLog.i(TAG, "setSDKOrientation");
		// These use the same values GetMetaData uses. setOrientation stores any int unchecked.
		if(sensor){
			Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}else{
			Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
	}

	/**
	 *取得Google Code
	 */
	public String getCode() {
		// LoginCode is reset to "" by startLogout.
		return Constants.LoginCode;
	}


	/**
	 *打開Debug模式
	 */
	// 本分類為：功輔能 SDK 使用。
	public void debug() {
		// The metadata key debug_log overwrites DEBUG when InitiaISGame reads metadata, so a call
		// made before that is lost.
		Constants.DEBUG = true;
	}

	public void debug(boolean set) {
		Constants.DEBUG = set;
	}

	public static Activity getActivity() {
		return Constants.SDKActivity;
	}
	/**
	 *Set Language Locale
	 */
	public void setLocale(String locale) {
		ISLog.i(TAG, "setLocale");
		Zone zone = new Zone(Constants.UnityActivity);
		zone.setLocale(locale);
	}

	//*******************************
	//***Used for CS
	//*******************************

	/**
	 *Save ISGame Login PLATFORM
	 */
	public void saveLoginPlatform(String Platform_Name) {
		ISLog.i(TAG, "saveLoginPlatform : " + Platform_Name);
		Constants.LOGIN_PLATFORM= Platform_Name;
	}

	/**
	 *Save Login ID
	 */
	public void saveLoginUid(String Login_Uid) {
		ISLog.i(TAG, "saveLoginUid : " + Login_Uid);
		Constants.LOGIN_UID = Login_Uid;
	}




	/**
	 *Change Language Locale
	 */
	public void changeLocale(){

		ISLog.i(TAG,"changeLocale");

		Zone zone = new Zone(Constants.UnityActivity);

		// Toggles between two locales: zh_TW becomes en, and any other value, including null or
		// en, becomes zh_TW.
		if( "zh_TW".equals(Constants.LOCALE))
		{
			ISLog.i(TAG, "Set Local to  en");
			Constants.LOCALE = "en";
		}
		else
		{
			ISLog.i(TAG, "Set Local to  zh_TW");
			Constants.LOCALE = "zh_TW";
		}
		ISLog.i(TAG,"Set Local");
		zone.setLocale(Constants.LOCALE);

	}

	/**
	 *get Google lRegistration_Id
	 */
	public  String getPushID(){
		ISLog.i(TAG, "getPushID");


		return Constants.Google_Push_ID;
	}

	/**
	 * customer relogin
     */
	public  void CustomerRelogin(String ReloginKey){
		ISLog.i(TAG, "CustomerRelogin");
		// Follows the same launch path as startLogin, with mode cu_relogin; setClass with the
		// class literal targets the same activity that the other launchers name by string.
		setType("ISGame", "cu_relogin");

		Constants.ReloginKey  = ReloginKey;

		Intent _Intent = new Intent();
		_Intent.setClass(Constants.UnityActivity, ISGameLaunchActivity.class);
		Constants.UnityActivity.startActivity(_Intent);

	}

	/**
	 * customer Fastlogin
     */
	public  void CustomerFastLogin(){
		ISLog.i(TAG, "CustomerFastLogin");
		// No relogin key is set here, so any key left in Constants.ReloginKey by an earlier call
		// stays in place.
		setType("ISGame", "cu_fast_login");

		Intent _Intent = new Intent();
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);
	}

	/**
	 * customer FBLogin
     */
	public  void CustomerFBLogin(String ReloginKey){
		ISLog.i(TAG, "CustomerFBLogin");
		setType("ISGame", "cu_fb_login");

		Constants.ReloginKey  = ReloginKey;

		Intent _Intent = new Intent();
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);
	}

	/**
	 * customer FBBinding
     */
	public  void CustomerFBBinding(String UID){
		ISLog.i(TAG, "CustomerFBBinding");

		// The uid travels as an intent extra, unlike startBinding, which stores it in
		// Constants.UID.
		setType("ISGame", "cu_fb_binding");

		Intent _Intent = new Intent();
		_Intent.putExtra("uid", UID);
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);

	}

	/**
	 * customer GoogleLogin
     */
	public  void CustomerGoogleLogin(String ReloginKey){
		ISLog.i(TAG, "CustomerGoogleLogin");

		setType("ISGame", "cu_google_login");

		Constants.ReloginKey  = ReloginKey;

		Intent _Intent = new Intent();
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);
	}

	/**
	 * customer GoogleBinding
     */
	public  void CustomerGoogleBinding(String UID){
		ISLog.i(TAG, "CustomerGoogleBinding");

		setType("ISGame", "cu_google_binding");

		Intent _Intent = new Intent();
		_Intent.putExtra("uid", UID);
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);
	}

	/**
	 *customer Provision page
     */
	public  void CustomerProvisionPage(){
		ISLog.i(TAG, "CustomerProvisionPage");

		// The privacy page uses the oauth host and opens in the SDK's own ISWebView, not in the
		// external browser that showPage uses.
		String PrivacyURL = "https://oauth.game-portal.example/" + Constants.WV_PRIVACY;

		ISWebView.getIntance(Constants.UnityActivity).showProvisionPage(PrivacyURL);
	}



	/**
	 * customer Maintain
     */
	public  void CustomerMaintain(String message, String url){
		ISLog.i(TAG, "CustomerMaintain");

		// Message and URL travel to the launch screen as intent extras for the maintain mode.
		setType("ISGame", "cu_maintain");
		Intent _Intent = new Intent();
		_Intent.putExtra("url", url);
		_Intent.putExtra("message", message);
		_Intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISGameLaunchActivity");
		Constants.UnityActivity.startActivity(_Intent);

	}

	/**
	 * md5
	 *
     */
	private String md5(String string) {
		ISLog.i(TAG, "md5");

		byte[] hash;

		try {
			// Hashes the UTF-8 bytes; both checked exceptions are rethrown unchecked, so callers
			// never have to handle them.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			ISLog.ex(TAG, "Get hash : " + e);
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			ISLog.ex(TAG, "Get hash : " + e);
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Pads single-digit bytes so each byte gives two characters: 0x0A gives "0a", and -1
			// masked to 0xFF gives "ff". Without the padding the hex string could be shorter than
			// 32 characters.
			if ((b & 0xFF) < 0x10) hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString();
	}

	private String buildLocalParam() {
		ISLog.i(TAG, "buildLocalParam");
		// Sits first in the query string for the activity and news pages.
		return "locale=" + Constants.LOCALE;
	}


	private String buildParams(String type) {
		ISLog.i(TAG, "buildParams");
		String params = "client_id=" + Constants.CLIENT_ID
				+ "&type=" + type
				+ "&global=1";
		return params;
	}

	//儲存遊戲自己的GAME_VERSION
	public void saveGameVersion(String Version){
		ISLog.i(TAG, "saveGameVersion : " + Version);

		Constants.Game_VERSION = Version;
	}

	//儲存遊戲自己的GAME_BUILD
	public void saveGameBuild(String build){
		ISLog.i(TAG, "saveGameBuild : " + build);

		Constants.GAME_BUILD = build;
	}

	//儲存遊戲自己的Uid
	public void saveUid(String UID){
		ISLog.i(TAG, "saveUid : " + UID);

		Constants.UID = UID;
	}

	//儲存遊戲自己的GAME_UID
	public void saveGameUid(String GameUid){
		ISLog.i(TAG, "saveGameUid : " + GameUid);
		// With SDKMode on, an ID that fails CheckValue is dropped and GAME_UID keeps its old
		// value. With SDKMode off, any value, even null or empty, is stored and nothing is posted.
		if(Constants.SDKMode){
			if(CheckValue.checkValue(GameUid)){
				ISLog.i(TAG, "GAME_UID =  " + GameUid);
				Constants.GAME_UID = GameUid;			//儲存遊戲自己的GameUid
				//Lite
				Http_Alone _Http_Alone = new Http_Alone();
				// A passing ID also posts the platform and the push ID to the Lite device-info
				// endpoint, with an empty phone number.
				_Http_Alone.setUrl("https://oauth.game-portal.example/" + Constants.API_EXTRA_DATA_Lite)
						.addPostData("platform", "Android")
						.addPostData("push_id", Constants.Google_Push_ID)
						.addPostData("phone_number","")
						.execute();
			}else{
				ISLog.i(TAG, "GAME_UID =  nonlogin  使用者未登入ID");
			}
		}else{
			Constants.GAME_UID = GameUid;			//儲存遊戲自己的GameUid
		}
	}

	//儲存遊戲自己的單筆資料
	public void SaveGameInfo(String OneInfo){
		ISLog.i(TAG,"SaveGameInfo");
		// Missing keys default to the literal string "null", so {"UID":"42"} gives the customer
		// user ID "42_null".
		String UID = "null";
		String GameUID = "null";

		try {
			JSONObject jsonObject = new JSONObject(OneInfo);
			Iterator<?> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				String current = (String) iterator.next();
				// Other keys are ignored; each matched key overwrites its Constants field at once.
				switch (current) {
				case "UID":
					UID = jsonObject.getString("UID");
					Constants.UID = UID;
					break;
				case "GameUID":
					GameUID = jsonObject.getString("GameUID");
					Constants.GAME_UID = GameUID;
					break;

				}
			}
			// Reached only when the JSON parses; malformed input leaves both fields untouched,
			// skips AppsFlyer and prints the stack trace.
			AppsFlyerLib.getInstance().setCustomerUserId(UID+"_"+GameUID);
			ISLog.i(TAG,"CustomerUserID = "+UID+"_"+GameUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 *取得遊戲自己的GAME_UID
     */
	public String getGameUid(){
		ISLog.i(TAG, "getGameUid");
		return Constants.GAME_UID;
	}

	/**
	 *取得遊戲自己的Uid
	 */
	public String getUid(){
		ISLog.i(TAG,"getUid");
		return Constants.UID;
	}

	/**
	 *取得遊戲自己的ClientID
	 */
	public String getClientID(){
		ISLog.i(TAG,"getClientID");
		return Constants.CLIENT_ID;
	}

	/**
	 *取得遊戲自己的AreaID
	 */
	public String getAreaID(){
		ISLog.i(TAG,"getAreaID");
		return Constants.AREA_ID;
	}

	/**
	 *取得遊戲自己的ServerID
	 */
	public String getServerID(){
		ISLog.i(TAG,"getServerID");
		return Constants.SERVER_ID;
	}

	/**
	 *取得遊戲使用的平台
	 */
	public String getPlatform(){
		ISLog.i(TAG, "getPlatform");
		// Lowercase here, while the report parameters send "Android".
		return "android";
	}

	/**
	 *取得遊戲使用的設備資訊
	 */
	public String getDevice(){
		ISLog.i(TAG, "getDevice");
		return Constants.DEVICE;
	}

	/**
	 *取得Client端的密碼Secrect
	 */
	public String getClient_Secrect(){
		ISLog.i(TAG, "getClient_Secrect");
		return "YOUR_CLIENT_SECRET";
	}

	/**
	 *儲存遊戲自己的NICKNAME
	 */
	public void saveNickname(String Nickname){
		ISLog.i(TAG, "saveNickname : " + Nickname);

		Constants.NICKNAME = Nickname;
		// Every save also fires the nickname tracking event, so repeated calls send repeated
		// events.
		ISGame_EventController.trackNickNameEvent();  // GA
	}

	/**
	 *儲存遊戲自己的AreaID
     */
	public void saveAreaID(String AreaID){
		ISLog.i(TAG,"saveAreaID : " + AreaID);

		Constants.AREA_ID = AreaID;
	}

	/**
	 *儲存遊戲自己的AreaName
     */
	public void saveAreaName(String AreaName){
		ISLog.i(TAG,"saveAreaName : " + AreaName);

		Constants.AREA_NAME = AreaName;
	}

	/**
	 *儲存遊戲自己的ServerID
	 */
	public void saveServerID(String ServerID){
		ISLog.i(TAG,"saveServerID : " + ServerID);

		Constants.SERVER_ID = ServerID;
	}

	/**
	 *儲存遊戲自己的ServerName
     */
	public void saveServerName(String ServerName){
		ISLog.i(TAG,"saveServerName : " + ServerName);

		Constants.SERVER_NAME = ServerName;
	}

	/**
	 *取得SDK的版本號
     */
	public String getSKDVer(){
		ISLog.i(TAG,"getSKDVer");
		// Same literal as sdk_version in buildReportParams.
		return "2.2.0";
	}

	/**
	 *取得Client端自行建立的商品Product List
     */
	public String getProductList(){
		ISLog.i(TAG,"getProductList");
		return Constants.Client_Product_List;
	}

	// ======================
	// Customer test
	// ======================
	public boolean getAPI_TestMode() {
		ISLog.i(TAG,"getAPI_TestMode");
		return Constants.API_TestMode;
	}

	public void Change_API_TestMode() {
		ISLog.i(TAG,"Change_API_TestMode");
		// Each call flips the flag, overriding the API_TestMode value read from metadata.
		Constants.API_TestMode = !Constants.API_TestMode;

		// 挑選測試站台
		HttpControler.getInstance().GetDefaultData();
	}

	// 			TODO 測試用
	// ======================
	public void testApi(){
		ISLog.i(TAG,"testApi");

		Http_FB_Token  post_demo = new Http_FB_Token();
		post_demo.execute();

	}
	public void testApi2(){
		ISLog.i(TAG,"testApi2");

		Http_FB_InviteSave post_demo2 = new Http_FB_InviteSave();
		post_demo2.execute();
	}
		// ======================

	public void setSDKMode(boolean Mode) {
		ISLog.i(TAG,"setSDKMode");
		Constants.SDKMode = Mode;
	}

	public boolean checkUserData(){
		ISLog.i(TAG,"checkUserData");
		// Checks all seven fields without stopping at the first failure and rebuilds
		// SDKLogUserInfoText from empty. For example, a missing nickname and server_name give the
		// lines "No nickname" and "No server_name", each followed by a newline, and the result
		// false. UID and the login fields are not checked.
		boolean check_result = true;
		Constants.SDKLogUserInfoText = "";

		if (CheckValue.checkValue(Constants.CLIENT_ID) == false) {
			ISLog.i(TAG,"No client_id");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No client_id \n";
			check_result = false;
		}
		if (CheckValue.checkValue(Constants.GAME_UID) == false) {
			ISLog.i(TAG, "No game_uid");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No game_uid \n";
			check_result = false;
		}
		if (CheckValue.checkValue(Constants.NICKNAME) == false) {
			ISLog.i(TAG,"No nickname");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No nickname \n";
			check_result = false;
		}
		if (CheckValue.checkValue(Constants.AREA_ID) == false) {
			ISLog.i(TAG,"No area_id");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No area_id \n";
			check_result = false;
		}
		if (CheckValue.checkValue(Constants.AREA_NAME) == false) {
			ISLog.i(TAG,"No area_name");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No area_name \n";
			check_result = false;
		}
		if (CheckValue.checkValue(Constants.SERVER_ID) == false) {
			ISLog.i(TAG,"No server_id");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No server_id \n";
			check_result = false;
		}
		if (CheckValue.checkValue(Constants.SERVER_NAME) == false) {
			ISLog.i(TAG,"No server_name");
			Constants.SDKLogUserInfoText = Constants.SDKLogUserInfoText + "No server_name \n";
			check_result = false;
		}
		ISLog.i(TAG,"check_result = " + check_result);
		return check_result;
	}

	public String getSDKLogText(){
		ISLog.i(TAG,"getSDKLogText "+Constants.SDKLogText);
		return Constants.SDKLogText;
	}

	public String getSDKLogUserInfoText(){
		ISLog.i(TAG,"getSDKLogUserInfoText "+Constants.SDKLogUserInfoText);
		return Constants.SDKLogUserInfoText;
	}



	/**
	 * SDK私用
	 */
	//重置Flag，結束SDK
	protected static void FinishSDK(){
		ISLog.i(TAG,"FinishSDK");

		// Clears the four dialog flags and the mode so the next launch starts clean, then finishes
		// the stored SDK activity.
		Constants.bDialogLogin = false;
		Constants.bDialogBinding = false;
		Constants.bDialogBindingSuccess = false;
		Constants.bDialogMaintain = false;
		setType("ISGame","");

		Constants.SDKActivity.finish();
	}



	//設定目前正在使用的Activity
	protected static void setType(String name, String Type) {
		ISLog.i(TAG, "setType : name = " + name + " value = "+Type);
		// name is only logged; only Type is stored.
		Constants.Type = Type;
	}

	//檢查是否已註冊Device
	private void CheckRegDevice() {
		ISLog.i(TAG, "CheckRegDevice");
		// Acts only when a registration result exists and fails validation; a valid result does
		// nothing.
		if (CheckValue.checkValue(Constants.RegDeviceResult) == true) {

			JsonValid jsonValid = new JsonValid(Constants.RegDeviceResult);

			if (jsonValid.isValid() == false) {

				ISLog.i(TAG, "json valid fail");

				String msgId = jsonValid.getValue("msgId");

				// Maintenance code 1511 only stores the message on ISGameLaunchActivity and raises
				// bDialogMaintain; no dialog is shown here.
				if ("1511".equals(msgId)) {
					ISLog.i(TAG, "show maintain");
					ISGameLaunchActivity.Maintain_message = jsonValid.getValue("msg");
					Constants.bDialogMaintain = true;

				} else if (Constants.RegDeviceResult.isNull("valid")) {
					showGCMAlert();

				} else {
					ISLog.i(TAG, "show retry alert");
					showRetryAlert();

				}
			}
		}else{
			ISLog.i(TAG, "not get RegDeviceResult");
		}

	}

	//PlayService異常時彈出訊息
	private void showGCMAlert() {
		ISLog.i(TAG, "showGCMAlert");

		// The dialog is not cancelable, so its button is the only way out. That button, labeled
		// retry, ends the SDK through FinishSDK instead of registering again as showRetryAlert
		// does.
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(Constants.SDKActivity);
		MyAlertDialog
				.setPositiveButton("retry", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}

						FinishSDK();
					}
				});

		MyAlertDialog.setTitle(ResourceIDHelper.getString("isg_login_failed"));
		MyAlertDialog.setMessage(ResourceIDHelper.getString("isg_connect_failed"));
		MyAlertDialog.setCancelable(false);
		MyAlertDialog.show();
	}

	//連線異常時彈出訊息
	private void showRetryAlert() {
		ISLog.i(TAG, " showRetryAlert");

		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(Constants.SDKActivity);
		MyAlertDialog
				.setPositiveButton("retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}

						// Registers the device again; unlike showGCMAlert, this alert has no
						// title.
						ISGCM.getInstance().RegDevice();//再次註冊
					}
				});

		String msg = ResourceIDHelper.getString("isg_connect_failed");
		MyAlertDialog.setMessage(msg);

		MyAlertDialog.setCancelable(false);
		MyAlertDialog.show();
	}

	//初始化SDK
	public void InitialSDK(){
		ISLog.i(TAG, "InitialSDK");

		// The static AdjustLifecycleCallbacks is passed in so that Adjust receives resume and
		// pause events.
		ISADJust.getInstance().InitialADJust(Constants.UnityActivity.getApplication(),
				Constants.UnityActivity.getApplicationContext(),
				AdjustLifecycleCallbacks);

		ISAF.getInstance().InitialAF();
		ISGA.getInstance().InitialGA();
		ISGCM.getInstance().InitialGCM();


		// Facebook is initialized before activateApp logs the app activation, as that SDK
		// requires.
		FacebookSdk.sdkInitialize(Constants.UnityActivity.getApplicationContext());
		AppEventsLogger.activateApp(Constants.SDKApplication);


		// The GA init event is sent last, after every tracker has been initialized.
		ISGA.getInstance().SendInitGAEvent();
	}

	private void GetMetaData(){

		ISLog.i(TAG, "GetMetaData");

		// Stays null if the lookup fails; the first bundle call below then throws, and the outer
		// catch logs the missing metadata with every field left as it was.
		Bundle bundle = null;

		try {
			ApplicationInfo appInfo = Constants.SDKApplication.getPackageManager().getApplicationInfo(Constants.SDKApplication.getPackageName(), PackageManager.GET_META_DATA);

			bundle = appInfo.metaData;

		} catch (PackageManager.NameNotFoundException e) {
			ISLog.i(TAG,"Failed to load meta-data, NameNotFound: " + e.getMessage());

		} catch (NullPointerException e) {
			ISLog.i(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		try{
			// Fields fill in order, so a throw partway leaves the earlier fields set and the later
			// ones untouched. Bundle.getBoolean on a missing key returns false, and getString
			// returns null, without throwing.
			Constants.DEBUG = bundle.getBoolean("debug_log");
			Constants.LOCALE = bundle.getString("locale");
			Constants.CLIENT_ID = bundle.getString("client_id");
			Constants.REDIRECT_URI = bundle.getString("redirect_uri");
			Constants.FB_APPID = bundle.getString("com.facebook.sdk.ApplicationId");
			Constants.GA_APPID = bundle.getString("ga_appid");
			Constants.GoogleConsoleKey = bundle.getString("google_play_key");
			Constants.Google_APPID = bundle.getString("google_client_id");
			Constants.AF_CurrencyCode = bundle.getString("CurrencyCode");
			Constants.AF_DevKey = bundle.getString("AppsFlyerDevKey");
			Constants.AF_DeviceTrackingDisabled = bundle.getBoolean("AFDeviceTrackingDisabled");
			Constants.Test_Recoup_Receipt_Have_All_Data = bundle.getBoolean("Test_Recoup_Receipt_Have_All_Data");
			Constants.Test_Recoup_Receipt_Have_Product_List = bundle.getBoolean("Test_Recoup_Receipt_Have_Product_List");
			Constants.Test_Buy_Add_OrderID = bundle.getBoolean("Test_Buy_Add_OrderID");
			Constants.SDK_Callback_Log = bundle.getBoolean("SDK_Callback_Log");

			Constants.API_TestMode  = bundle.getBoolean("API_TestMode");

			Constants.ADJust_APPToken  = bundle.getString("ADJust_APPToken");

			Constants.Event_FinishLaunching = bundle.getString("Event_FinishLaunching");
			Constants.Event_CreateRole      = bundle.getString("Event_CreateRole");
			Constants.Event_Purchase        = bundle.getString("Event_Purchase");
			Constants.Event_GA_Action       = bundle.getString("Event_GA_Action");

			Constants.ADJust_Event_FinishLaunching = bundle.getString("ADJust_Event_FinishLaunching");
			Constants.ADJust_Event_CreateRole      = bundle.getString("ADJust_Event_CreateRole");
			Constants.ADJust_Event_Purchase        = bundle.getString("ADJust_Event_Purchase");

			// A missing "orientation" key throws here. By then every field above is already set,
			// so only ORIENTATION and the log lines are skipped. The match is case-sensitive: only
			// "PORTRAIT" gives sensor portrait, and any other value gives sensor landscape.
			if (bundle.getString("orientation").equals("PORTRAIT")) {
				Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				Constants.ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}

			ISLog.i(TAG,"DEBUG = " 								+ Constants.DEBUG);
			ISLog.i(TAG,"LOCALE = " 							+ Constants.LOCALE);
			ISLog.i(TAG,"CLIENT_ID = " 							+ Constants.CLIENT_ID);
			ISLog.i(TAG,"REDIRECT_URI = "						+ Constants.REDIRECT_URI);
			ISLog.i(TAG,"FB_APPID = " 							+ Constants.FB_APPID);
			ISLog.i(TAG,"GA_APPID = " 							+ Constants.GA_APPID);
			ISLog.i(TAG,"GoogleConsoleKey = " 					+ Constants.GoogleConsoleKey);
			ISLog.i(TAG,"GoogleClient_ID = " 					+ Constants.Google_APPID);
			ISLog.i(TAG,"Test_Recoup_Receipt_Have_All_Data = " 	+ Constants.Test_Recoup_Receipt_Have_All_Data);
			ISLog.i(TAG,"Test_Recoup_Receipt_Have_Product_List = " 	+ Constants.Test_Recoup_Receipt_Have_Product_List);
			ISLog.i(TAG,"Test_Buy_Add_OrderID = " 				+ Constants.Test_Buy_Add_OrderID);
			ISLog.i(TAG,"SDK_Callback_Log = " 					+ Constants.SDK_Callback_Log);

			ISLog.i(TAG,"API_Test = " 					        + Constants.API_TestMode);

			ISLog.i(TAG,"ADJust_APPToken= " 					+ Constants.ADJust_APPToken);

			ISLog.i(TAG,"Event_FinishLaunching = " 				+ Constants.Event_FinishLaunching);
			ISLog.i(TAG,"Event_CreateRole = " 					+ Constants.Event_CreateRole);
			ISLog.i(TAG,"Event_Purchase = " 					+ Constants.Event_Purchase);
			ISLog.i(TAG,"Event_GA_Action = " 					+ Constants.Event_GA_Action);

			ISLog.i(TAG,"ADJust_Event_FinishLaunching = " 				+ Constants.ADJust_Event_FinishLaunching);
			ISLog.i(TAG,"ADJust_Event_CreateRole = " 					+ Constants.ADJust_Event_CreateRole);
			ISLog.i(TAG,"ADJust_Event_Purchase = " 					+ Constants.ADJust_Event_Purchase);

			ISLog.i(TAG,"ORIENTATION = " 						+ Constants.ORIENTATION);

		}catch (Exception ex){
			ISLog.ex(TAG,"缺少必要MetaData");
		}
	}

	/**
	 * Shared static callbacks: only resume and pause do work, forwarding to Adjust for session
	 * tracking, while the rest just log.
	 */
	public static Application.ActivityLifecycleCallbacks AdjustLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			ISLog.i(TAG,"onActivityCreated");
		}

		@Override
		public void onActivityStarted(Activity activity) {
			ISLog.i(TAG,"onActivityStarted");
		}

		@Override
		public void onActivityResumed(Activity activity) {
			ISLog.i(TAG,"onActivityResumed");
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			ISLog.i(TAG,"onActivityPaused");
			Adjust.onPause();
		}

		@Override
		public void onActivityStopped(Activity activity) {
			ISLog.i(TAG,"onActivityStopped");
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			ISLog.i(TAG,"onActivitySaveInstanceState");
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			ISLog.i(TAG,"onActivityDestroyed");
		}
	};

	private void GetDeviceData(){
		ISLog.i(TAG, "GetDeviceData");

		//取得設備
		String model = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		String release = android.os.Build.VERSION.RELEASE;
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Comma-joined; for example, model ModelX, product prodx, release 11 and API level 30 give
		// "Android,ModelX,prodx,11,30".
		Constants.DEVICE = "Android"
				+ "," + model
				+ "," + product
				+ "," + release
				+ "," + sdk;
	}

	private void SetDefaultAPI(){
		ISLog.i(TAG, "SetDefaultAPI");


		// API
		Constants.API_LOGIN_FB 			= "fb_guest.html";
		Constants.API_LOGIN_GOOGLE 		= "google_accessGuest.html";

		Constants.API_LOGIN_ISGAME 		= "login_check.html";
		Constants.API_LOGIN_GUEST 		= "login_sdkguest.html";
		Constants.API_CHANGE_DEVICE 	= "login_code.html";
		Constants.API_BINDING_GUEST 	= "guestbinding.html";
		Constants.API_BINDING_CHECK 	= "guestbinding_checkbinding.html";
		Constants.API_RELOGIN           = "login_sdkrelogin_json.html";
		Constants.API_EXTRA_DATA 		= "deviceinfo.html";
		Constants.API_EXTRA_DATA_Lite	= "deviceinfo_PushRegister.html";

		// WV
		Constants.WV_TERMS                 = "privacy/license/sdk.html";
		Constants.WV_PRIVACY               = "privacy/index/sdk.html";
		Constants.WV_REPORT_MAIN           = "mobile-servicereport.html";
		Constants.WV_GAME_PAGE             = "api-SdkRedirect.html";

	}

	private void SetAPKData(){
		ISLog.i(TAG,"SetAPKData");
		// Get Bundle ID
		Constants.Bundle_ID = Constants.UnityActivity.getApplicationContext().getPackageName();
		ISLog.i(TAG,"Bundle_ID = "+Constants.Bundle_ID);

		// Get APP Version
		try {
			// Reads the installed package's versionName; on any failure APP_VERSION keeps its
			// prior value and only an error is logged.
			Constants.APP_VERSION	= Constants.UnityActivity.getPackageManager().getPackageInfo(Constants.UnityActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			ISLog.ex(TAG,"get App Version");
		}
		ISLog.i(TAG,"APP_VERSION = "+Constants.APP_VERSION);
	}
}
