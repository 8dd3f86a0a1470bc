/*
 * Bridges a Unity game to the ISGameSDK libraries: Unity calls these methods, most of which hop
 * onto the UI thread with runOnUiThread and forward to ISGame, ISFB, ISGoogle, ISGA, ISAF or
 * ISBilling, while results come back through static callback objects that relay them with
 * UnitySendMessage to the GameObject named in _caller. SetRequestCallback must run first, because
 * it sets DemoApp_ISGame and _caller, creates the callbacks and initialises the SDK, and nearly
 * every other method dereferences those fields. A demo purchase path ties several members
 * together: OpenMarket() requests a hash and raises the OpenMarket flag, the hash callback then
 * calls OpenMarket(hash), which stores Hash and shows the product list, and a tap buys with that
 * hash. SelectProductID and the Consume flag carry state from the list dialog to ShowConsumeDialog
 * and on to the billing success callback.
 */
package com.zallavio.sdk.unity_plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.zallavio.ISGameSDK.CheckValue;
import com.zallavio.ISGameSDK.ISAF;
import com.zallavio.ISGameSDK.ISBilling;
import com.zallavio.ISGameSDK.ISBillingCallback;
import com.zallavio.ISGameSDK.ISFB;
import com.zallavio.ISGameSDK.ISFBLoginCallback;
import com.zallavio.ISGameSDK.ISFBLogoutCallback;
import com.zallavio.ISGameSDK.ISFBShareCallback;
import com.zallavio.ISGameSDK.ISGA;
import com.zallavio.ISGameSDK.ISGame;
import com.zallavio.ISGameSDK.ISGameCallback;
import com.zallavio.ISGameSDK.ISGoogle;
import com.zallavio.ISGameSDK.ISGoogleCallback;
import com.zallavio.ISGameSDK.ISLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ISGamePlugin {
	/**
	 * Tag passed to every ISLog call in this class, so all its output can be filtered under one
	 * name.
	 */
	private final static String TAG = "ISGamePlugin";
	
	/**
	 * Only Log() reads this flag; the direct ISLog.i calls elsewhere in the class log regardless
	 * of it, and nothing in this class resets it once EnableDebug has set it.
	 */
	boolean mEnableDebug = false;
	
	/**
	 * Writes msg only after EnableDebug has been called on this instance.
	 */
	void Log(String msg){
		if(mEnableDebug){
			ISLog.i(TAG, msg);
		}
	}
	
	void EnableDebug(){
		mEnableDebug = true;
	}
	
	/****************************SetRequestCallback****************************/
	public String _caller;
	/**
	 * These handlers are static, so they are shared by every instance and built at most once per
	 * process. Each one reads _caller when a result arrives, from the instance that created it, so
	 * later changes to _caller on that instance redirect all messages.
	 */
	private static ISBillingCallback BillingCallback;
	private static GetHashCallback_OnlyUseOnDemo HashCallback;
	private static GetUIDCallback_OnlyUseOnDemo UID_CallBack;
	private static ISFBLoginCallback FB_LoginCallback;
	private static ISFBLogoutCallback FB_LogoutCallback;
	private static ISFBShareCallback FB_ShareCallback;
	private static ISGoogleCallback Google_Callback;
	private static ISGameCallback ISGameCallback;
	/****************************SetRequestCallback End****************************/
	
	/****************************DemoApp_ISGame************************************/
	private ISGame DemoApp_ISGame;
	/****************************DemoApp_ISGame End************************************/
	
	/**********************Parameter Variable**********************/
	protected static String Hash = "";
	/**
	 * Raised by the Yes button of ShowConsumeDialog and read and cleared by
	 * buyProductSuccessCallback, so exactly the next purchase success after a consume request is
	 * reported as ISPurchaseConsume instead of ISPurchaseSuccess.
	 */
	private boolean Consume = false;
	/**
	 * Holds the product last tapped in the product list dialog; it is empty until then and feeds
	 * the consume dialog title, the consume call and GetSelectProduct.
	 */
	private String SelectProductID = "";
	/**********************Parameter Variable END**********************/
	
	/**********************API_For Unity**********************/
	void SetRequestCallback(String caller){
		// Has to run before any other method here, since they use DemoApp_ISGame and the callbacks
		// set up below; calling it again only refreshes DemoApp_ISGame and _caller.
		ISLog.i(TAG, "SetRequestCallback");
		// Re-read on every call from the current Unity activity, so each later call uses the SDK
		// instance tied to whichever activity was current at that moment.
		DemoApp_ISGame = ISGame.getInstance(UnityPlayer.currentActivity);
		// Name of the Unity GameObject that receives every UnitySendMessage below; the second
		// argument of each call is the method name invoked on that object.
		_caller = caller;
		
			// The billing handler turns each billing outcome into a distinct Unity message name,
			// passing the SDK's message text through unchanged.
			if(!CheckValue.checkValue(BillingCallback)) { 
				ISLog.i(TAG, "initial BillingCallbak"); 
				BillingCallback = new ISBillingCallback() {
					@Override
					public void getProductListCallback(String ProductList) {
						ISLog.i(TAG, "getProductListCallback");
						UnityPlayer.UnitySendMessage(_caller,"ISVaildProductID",ProductList);
					}
					@Override
					public void buyProductSuccessCallback(String message) {
						ISLog.i(TAG, "buyProductSuccessCallback");
						// A success that follows a consume request is reported once as
						// ISPurchaseConsume, and clearing the flag first means the next ordinary
						// purchase reports ISPurchaseSuccess again.
						if(Consume){
							Consume = false;
							UnityPlayer.UnitySendMessage(_caller,"ISPurchaseConsume", message);
						}else{
							UnityPlayer.UnitySendMessage(_caller,"ISPurchaseSuccess", message);
						}
					}
					@Override
					public void buyProductErrorCallback(String message) {
						ISLog.i(TAG, "buyProductErrorCallback");
						UnityPlayer.UnitySendMessage(_caller,"ISPurchaseFailure", message);
					}
					@Override
					public void recoupSuccessCallback(String message) {
						ISLog.i(TAG, "recoupSuccessCallback");
						UnityPlayer.UnitySendMessage(_caller,"ISPurchaseResendSuccess", message);
					}
					@Override
					public void recoupErrorCallback(String message) {
						ISLog.i(TAG, "recoupErrorCallback");
						UnityPlayer.UnitySendMessage(_caller,"ISPurchaseResendFailure", message);
					}
					@Override
					public void restoreSuccessCallback(String message) {
						ISLog.i(TAG, "restoreSuccessCallback");
						UnityPlayer.UnitySendMessage(_caller,"ISRestorePurchaseSuccess", message);
					}
					@Override
					public void restoreErrorCallback(String message) {
						ISLog.i(TAG, "restoreErrorCallback");
						UnityPlayer.UnitySendMessage(_caller,"ISRestorePurchaseFailure", message);
					}
				};
			}
			
			
			if(!CheckValue.checkValue(HashCallback)) { 
				ISLog.i(TAG, "initial HashCallbak");
				HashCallback = new GetHashCallback_OnlyUseOnDemo() {
					@Override
					public void GetHashCallback(String msg_code, String msg, String hash) {
						ISLog.i(TAG, "GetHashCallback");
						// Only the exact code "200" counts as success and sends the hash itself to
						// Unity; any other code, including null, sends the message text under the
						// same Unity method name.
						if("200".equals(msg_code)){
							UnityPlayer.UnitySendMessage(_caller,"GetHashCallback_OnlyUseOnDemo", hash);
							// The flag is cleared before OpenMarket runs so one hash reply opens
							// at most one product list. Both branches forward the reply's hash,
							// not the static Hash field, and OpenMarket(String) then decides from
							// it whether to show the list.
							if(OpenMarket){
								OpenMarket = false;
								OpenMarket(hash);
							}
						}else{
							UnityPlayer.UnitySendMessage(_caller,"GetHashCallback_OnlyUseOnDemo", msg);
							if(OpenMarket){
								OpenMarket = false;
								OpenMarket(hash);
							}
						}
					}
					
					@Override
					public void GetSDKLogCallback(String msg) {
						ISLog.i(TAG, "GetSDKLogCallback");
						UnityPlayer.UnitySendMessage(_caller,"GetSDKMessage", msg);
					}
				};
			}
			
			// The local checkValue is used from here on; for a callback object only null makes it
			// return false, so this is a plain null check.
			if(!checkValue(UID_CallBack)){
				ISLog.i(TAG, "initial UIDCallbak");
				UID_CallBack = new GetUIDCallback_OnlyUseOnDemo() {
					
					@Override
					public void getUIDCallback(String UID, String ReloginKey) {
						// Sends two messages in order, the UID first and then the relogin key,
						// each to its own Unity method.
						UnityPlayer.UnitySendMessage(_caller,"GetUIDCallback_OnlyUseOnDemo",UID);
						UnityPlayer.UnitySendMessage(_caller,"GetReloginKeyCallback_OnlyUseOnDemo",ReloginKey);
					}
				};
			}
			
			// Facebook login, logout and share results each map to their own Unity message; cancel
			// and plain success cases send an empty string because the SDK gives no payload for
			// them.
			if(!checkValue(FB_LoginCallback)){ 
				ISLog.i(TAG, "initial FBLoginCallbak"); 
				FB_LoginCallback = new ISFBLoginCallback() {
					
					@Override
					public void onSuccess(String token) {
						ISLog.i(TAG, "FB_Login Success");
						UnityPlayer.UnitySendMessage(_caller,"ISFBLoginSuccess", token);
					}
					
					@Override
					public void onCancel() {
						ISLog.i(TAG, "FB_Login Cancel");
						UnityPlayer.UnitySendMessage(_caller,"ISFBLoginCancel", "");
					}
					
					@Override
					public void onError(String message) {
						ISLog.i(TAG, "FB_Login Error Message: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBLoginError", message);
					}
				};
			}
			
			if(!checkValue(FB_LogoutCallback)){ 
				ISLog.i(TAG, "initial FBLogoutCallbak"); 
				FB_LogoutCallback = new ISFBLogoutCallback() {
					
					@Override
					public void onSuccess() {
						ISLog.i(TAG, "FB_Logout Success");
						UnityPlayer.UnitySendMessage(_caller,"ISFBLogoutSuccess", "");
					}
					
					@Override
					public void onError(String message) {
						ISLog.i(TAG, "FB_Logout Error Message: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBLogoutError", message);
					}
				};
			}
			
			if(!checkValue(FB_ShareCallback)){ 
				ISLog.i(TAG, "initial FBShareCallbak"); 
				FB_ShareCallback = new ISFBShareCallback() {

					@Override
					public void getUserInfoListComplete(String message) {
						ISLog.i(TAG, "FB_GetUserInfoList Success: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBGetUserInfoListComplete", message);
					}

					@Override
					public void getAuthFriendListComplete(String message) {
						ISLog.i(TAG, "FB_GetAuthFriendList Success: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBGetAuthFriendListComplete", message);
					}

					@Override
					public void getInviteFriendListComplete(String message) {
						ISLog.i(TAG, "FB_GetInviteFriendList Success: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBGetInviteFriendListComplete", message);
					}

					@Override
					public void sendInviteComplete(String message) {
						ISLog.i(TAG, "FB_SendInvite Success: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBSendInviteComplete", message);
					}

					@Override
					public void sendStoryComplete(String message) {
						ISLog.i(TAG, "FB_SendStory Success: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBSendStoryComplete", message);
					}

					@Override
					public void shareLinkComplete() {
						ISLog.i(TAG, "FB_ShareLink Success.");
						UnityPlayer.UnitySendMessage(_caller,"ISFBShareLinkComplete", "");
					}
					
					@Override
					public void onCancel() {
						ISLog.i(TAG, "FB_Share Cancel");
						UnityPlayer.UnitySendMessage(_caller,"ISFBShareCancel", "");
					}

					@Override
					public void onError(String message) {
						ISLog.i(TAG, "FB_Share Error Message: " + message);
						UnityPlayer.UnitySendMessage(_caller,"ISFBShareError", message);
					}
				};
			
				// This block sits inside the FB share check above. It and the four Initial calls
				// below therefore run only on the call that first creates the share handler, and
				// later SetRequestCallback calls skip SDK initialisation.
				if(!checkValue(Google_Callback)){ 
					ISLog.i(TAG, "initial GoogleCallbak"); 
					Google_Callback = new ISGoogleCallback() {
						
						@Override
						public void Login_Success(String token) {
							ISLog.i(TAG, "Google_Login Success");
							UnityPlayer.UnitySendMessage(_caller,"ISGGLoginSuccess", token);
						}
						
						@Override
						public void Login_Cancel() {
							ISLog.i(TAG, "Google_Login Cancel");
							UnityPlayer.UnitySendMessage(_caller,"ISGoogleLoginCancel", "");
						}
						
						@Override
						public void Login_Error(String message) {
							ISLog.i(TAG, "Google_Login Error Message: " + message);
							UnityPlayer.UnitySendMessage(_caller,"ISGoogleLoginError", message);
						}
						
						@Override
						public void Logout_Success() {
							UnityPlayer.UnitySendMessage(_caller,"ISGoogleLogoutSuccess", "");
						}
						
						@Override
						public void Logout_Error(String message) {
							UnityPlayer.UnitySendMessage(_caller,"ISGoogleLogoutError", message);
						}
					};
				}
				
				if(!checkValue(ISGameCallback)){ 
					ISLog.i(TAG, "initial ISGameCallbak"); 
					ISGameCallback = new ISGameCallback() {
						
						@Override
						public void ISLoginCallback(String code) {
							ISLog.i(TAG, "ISLoginCallback");
							// A null login code is the only error signal here; any non-null code,
							// even an empty one, is sent as a success.
							if(code != null){
								UnityPlayer.UnitySendMessage(_caller,"ISLoginSuccessCallback", code);
							}else{
								UnityPlayer.UnitySendMessage(_caller,"ISLoginErrorCallback", "");
							}
						}
						
						@Override
						public void ISBindingCallback(Boolean isSuccess, String name, String info) {
							ISLog.i(TAG, "ISBindingCallback");
							// The Boolean is unboxed, so a success sends the bound account name
							// while a failure sends the info text instead.
							if(isSuccess){
								UnityPlayer.UnitySendMessage(_caller,"ISBindingSuccessCallback", name);	
							}else{
								UnityPlayer.UnitySendMessage(_caller,"ISBindingErrorCallback", info);
							}
						}
						
						@Override
						public void ISLogoutCallback(String info) {
							ISLog.i(TAG, "LogoutCallback");
							// The literal is compared against info, so a null or differently cased
							// value falls into the error branch rather than throwing.
							if("Success".equals(info)){
								UnityPlayer.UnitySendMessage(_caller,"ISLogoutSuccessCallback", "");
							}else{
								UnityPlayer.UnitySendMessage(_caller,"ISLogoutErrorCallback", "");
							}
						}
					};
				}
				// The SDK is initialised with the handlers created above; each argument is
				// non-null here because every creation check above ran before these calls.
				DemoApp_ISGame.InitiaISGame(ISGameCallback);
				DemoApp_ISGame.InitialGoogle(Google_Callback);
				DemoApp_ISGame.InitialFB(FB_LoginCallback, FB_LogoutCallback, FB_ShareCallback);
				DemoApp_ISGame.InitialBilling(BillingCallback);
			}
	}
	/****************************SetRequestCallback End****************************/

	
	/******************************************************************SDK詢問***********************************************************************************/
	/****************************************************************************************************************************************************************/
	void saveGameVersion(final String version){
		ISLog.i(TAG, "saveGameVersion");
		// Activity.runOnUiThread posts the task when called off the UI thread, so this method
		// returns before the SDK has stored the value; the same holds for every wrapper below
		// built this way.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveGameVersion(version);
			}
		});
	}
	
	void saveGameBuild(final String build){
		ISLog.i(TAG, "saveGameBuild");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveGameBuild(build);
			}
		});
	}
	
	void saveLoginPlatform(final String platform){
		ISLog.i(TAG, "saveLoginPlatform");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveLoginPlatform(platform);
			}
		});
	}
	
	void saveLoginUid(final String uid){
		ISLog.i(TAG, "saveLoginUid");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveLoginUid(uid);
			}
		});
	}
	
	void saveUid(final String uid){
		ISLog.i(TAG, "saveUid");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveUid(uid);
			}
		});
	}
	
	void saveGameUid(final String game_uid){
		ISLog.i(TAG, "saveGameUid");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveGameUid(game_uid);
			}
		});
	}
	
	void saveNickname(final String name){
		ISLog.i(TAG, "saveNickname");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveNickname(name);
			}
		});
	}
	
	void saveAreaId(final String aid){
		ISLog.i(TAG, "saveAreaId");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveAreaID(aid);
			}
		});
	}
	
	void saveAreaName(final String aname){
		ISLog.i(TAG, "saveAreaName");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveAreaName(aname);
			}
		});
	}
	
	void saveServerId(final String id){
		ISLog.i(TAG, "saveServerId");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveServerID(id);
			}
		});
	}
	
	void saveServerName(final String name){
		ISLog.i(TAG, "saveServerName");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.saveServerName(name);
			}
		});
	}
	
	void saveLocale(final String locale){
		ISLog.i(TAG, "saveLocale");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// The value is handed to setLocale; DoSetLocalize calls changeLocale separately.
				DemoApp_ISGame.setLocale(locale);
			}
		});
	}
	
	/*********************************GA***********************************/
	void sendGATrackEvent(final String category, final String action, final String label, final long value, final boolean nonInteraction, final boolean openNewSession, final long sessionTimeout, final String trackingCode){
		ISLog.i(TAG, "sendGATrackEvent");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// A value of 0 is treated as absent and passed as null; for example value 5 is
				// sent as 5 while value 0 is sent as null, so Unity cannot report a real zero.
				Long lValue = Long.valueOf(value);
				if(!checkValue(lValue))
					lValue = null;
				// The session timeout follows the same rule, so 0 means no timeout is passed to
				// the SDK.
				Long lSessionTimeout = Long.valueOf(sessionTimeout);
				if(!checkValue(lSessionTimeout))
					lSessionTimeout = null;
				ISGA.getInstance().sendTrackEvent(category, action, label, lValue, nonInteraction, openNewSession, lSessionTimeout, trackingCode);
			}
		});
	}
	
	void sendGATrackScreen(final String screenName, final boolean openNewSession, final long sessionTimeout, final String trackingCode){
		ISLog.i(TAG, "sendGATrackScreen");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				Long lSessionTimeout = Long.valueOf(sessionTimeout);
				if(!checkValue(lSessionTimeout))
					lSessionTimeout = null;
				ISGA.getInstance().sendTrackScreen(screenName, openNewSession, lSessionTimeout, trackingCode);
			}
		});
	}
	
	void sendGATimeEvent(final String category, final String variable, final long value, final String label, final boolean nonInteraction, final boolean openNewSession, final long sessionTimeout, final String trackingCode){
		ISLog.i(TAG, "sendGATimeEvent");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				Long lValue = Long.valueOf(value);
				if(!checkValue(lValue))
					lValue = null;
				Long lSessionTimeout = Long.valueOf(sessionTimeout);
				if(!checkValue(lSessionTimeout))
					lSessionTimeout = null;
				ISGA.getInstance().sendTimeEvent(category, variable, lValue, label, nonInteraction, openNewSession, lSessionTimeout, trackingCode);
			}
		});
	}
	
	void sendGAException(final boolean isFatal, final String description, final boolean openNewSession, final long sessionTimeout, final String trackingCode){
		ISLog.i(TAG, "sendGAException");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				Long lSessionTimeout = Long.valueOf(sessionTimeout);
				if(!checkValue(lSessionTimeout))
					lSessionTimeout = null;
				ISGA.getInstance().sendException(isFatal, description, openNewSession, lSessionTimeout, trackingCode);
			}
		});
	}
	/*********************************GA End***********************************/
	
	/*********************************Google***********************************/
	void Google_Login(){
		ISLog.i(TAG, "Google_Login");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISGoogle.getInstance(UnityPlayer.currentActivity).Login();
			}
		});
	}
	
	void Google_Logout(){
		ISLog.i(TAG, "Google_Logout");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISGoogle.getInstance(UnityPlayer.currentActivity).Logout();
			}
		});
	}
	/*********************************Google End***********************************/
	
	/*********************************Facebook***********************************/
	void FB_Login(){
		ISLog.i(TAG, "FB_Login");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISFB.getInstance(UnityPlayer.currentActivity).Login();
			}
		});
	}
	
	void FB_Logout(){
		ISLog.i(TAG, "FB_Logout");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISFB.getInstance(UnityPlayer.currentActivity).Logout();
			}
		});
	}
	
	void FB_GetUserInfoList(final String user_ids){
		ISLog.i(TAG, "FB_GetUserInfoList");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// The ids arrive as a JSON array string such as ["1","2"] and are converted to a
				// list; an empty or invalid string becomes an empty list.
				ISFB.getInstance(UnityPlayer.currentActivity).getUserInfoList(JSONArrayStringToArrayList(user_ids));
			}
		});
	}
	
	void FB_GetAuthFriendList(final long limit){
		ISLog.i(TAG, "FB_GetAuthFriendList");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// A limit of 0 is passed as null, which lets Unity ask for no explicit limit.
				ISFB.getInstance(UnityPlayer.currentActivity).getAuthFriendList(longToLong(limit));
			}
		});
	}
	
	void FB_GetInviteFriendList(final long limit, final String excluded_ids){
		ISLog.i(TAG, "FB_GetInviteFriendList");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// Same conversions as above: a 0 limit becomes null and the excluded ids come from
				// a JSON array string.
				ISFB.getInstance(UnityPlayer.currentActivity).getInviteFriendList(longToLong(limit), JSONArrayStringToArrayList(excluded_ids));
			}
		});
	}
	
	void FB_SendInvite(final String message, final String invitable_tokens, final boolean autoSelect, final long limit){
		ISLog.i(TAG, "FB_SendInvite");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISFB.getInstance(UnityPlayer.currentActivity).sendInvite(message, JSONArrayStringToArrayList(invitable_tokens), autoSelect, longToLong(limit));
			}
		});
	}
	
	void FB_SendStory(final String message, final String objectId, final String actionType, final String user_ids){
		ISLog.i(TAG, "FB_SendStory");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISFB.getInstance(UnityPlayer.currentActivity).sendStory(message, objectId, actionType, JSONArrayStringToArrayList(user_ids));
			}
		});
	}
	
	void FB_ShareLink(final String link, final String title, final String picUrl, final String message, final boolean autoSharing){
		ISLog.i(TAG, "FB_ShareLink");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISFB.getInstance(UnityPlayer.currentActivity).shareLink(link, title, picUrl, message, autoSharing);
			}
		});
	}
	
	/**
	 * Parses a JSON array string into a list of element strings; for example ["a",1] gives "a" and
	 * "1", and a JSON null element becomes the text "null". A null or empty input returns an empty
	 * list without parsing, and a malformed string logs the stack trace and also returns the empty
	 * list, since parsing fails before anything is added.
	 */
	private ArrayList<String> JSONArrayStringToArrayList(final String jsonArrayString){
		ISLog.i(TAG, "JSONArrayStringToArrayList");
		ArrayList<String> arrayList = new ArrayList<String>();
		try {
			if(checkValue(jsonArrayString)){
				JSONArray jsonArray = new JSONArray(jsonArrayString);
				if(checkValue(jsonArray)){
					if(jsonArray.length() > 0){
						for(int i=0; i<jsonArray.length(); i++){
							arrayList.add(i, jsonArray.get(i).toString());
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}
	
	/**
	 * Boxes a primitive so that 0 can be sent to the SDK as null; any other value, negative ones
	 * included, is returned boxed unchanged.
	 */
	private Long longToLong(final long originData){
		ISLog.i(TAG, "longToLong");
		Long returnData = Long.valueOf(originData);
		if(!checkValue(returnData))
			returnData = null;
		
		return returnData;
	}
	
	/**
	 * Returns false for null, for the empty string and for a Long equal to 0, and true for
	 * everything else; an Integer 0 or a whitespace-only string therefore counts as a value.
	 */
	private boolean checkValue(final Object value){
		// Null value
		if(value == null)
			return false;
		// String empty
		if(value instanceof String){
			if(value.equals(""))
				return false;
		}
		// Long 0
		if(value instanceof Long){
			if(value.equals(Long.valueOf(0)))
				return false;
		}
		
		return true;
	}
	/*********************************Facebook End***********************************/
	
	void DoLogin(final String reloginKey){
		ISLog.i(TAG, "DoLogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.startLogin(reloginKey);
			}
		});		
	}
	
	void DoLogout(){
		ISLog.i(TAG, "DoLogout");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.startLogout();
			}
		});	
	}
	
	void DoBinding(final String uid){
		ISLog.i(TAG, "DoBinding : " + uid);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.startBinding(uid);
			}
		});	
	}
	
	void DoSetOrientation(final boolean Orientation){
		ISLog.i(TAG, "DoSetOrientation");
		// true selects sensor landscape and false sensor portrait; either way the SDK call runs on
		// the UI thread.
		if(Orientation){
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run(){
					DemoApp_ISGame.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			});
		}else{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run(){
					DemoApp_ISGame.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			});
		}
	}
	
	void DoShowNews(){
		// Passes a null url, leaving the SDK to decide which news page to open; DoShowAction()
		// does the same for the activity page.
		DoShowNews(null);
	}
	
	void DoShowNews(final String url){
		ISLog.i(TAG, "DoShowNews");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.openNewsPage(url);
			}
		});	
	}
	
	void DoShowAction(){
		DoShowAction(null);
	}
	
	void DoShowAction(final String url){
		ISLog.i(TAG, "DoShowAction");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.openActivityPage(url);
			}
		});	
	}
	
	public void ShowServiceReport(final String url, final String note){
		ISLog.i(TAG, "ShowServiceReport");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.openReportPage(url, note);
			}
		});	
	}

	void DoFBInvite(String UID, final String message, final boolean autoSelect){
		ISLog.i(TAG, "DoFBInvite");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// Sends the invite with no token list and no limit, leaving both to the SDK's own
				// handling of null.
				ISFB.getInstance(UnityPlayer.currentActivity).sendInvite(message, null, autoSelect, null);
			}
		});
	}
	
	void DoSendStory(final String UID, final String objectID, final String actionType, final String message){
		ISLog.i(TAG, "DoSendStory");
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ArrayList<String> s_aUser_ids = new ArrayList<String>();
				// The UID becomes the only recipient of the story, unlike FB_SendStory, which
				// parses a JSON array of ids.
				s_aUser_ids.add(UID);
				ISFB.getInstance(UnityPlayer.currentActivity).sendStory(message, objectID, actionType, s_aUser_ids);
			}
		});
	}

	void DoFBAutoSharing(String UID, String link, String name, String picUrl, String description){
		ISLog.i(TAG, "DoFBAutoSharing");
	}
	
	void DoFBGetAuthFndList(String UID){
		ISLog.i(TAG, "DoFBGetAuthFndList");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISFB.getInstance(UnityPlayer.currentActivity).getAuthFriendList(null);
			}
		});
	}

	void DoFBFetchInviteToken(final String ms_aExcluded_ids){
		ISLog.i(TAG, "DoFBFetchInviteToken");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ArrayList<String> s_aExcluded_ids = new ArrayList<String>();
				// The argument is added as one list element as is, not parsed as JSON, so "a,b"
				// stays a single id "a,b".
				s_aExcluded_ids.add(ms_aExcluded_ids);
				ISFB.getInstance(UnityPlayer.currentActivity).getInviteFriendList(null, s_aExcluded_ids);
			}
		});
    }
	
	void DoNewFBInviteAutoInertToken(){
		ISLog.i(TAG, "DoNewFBInviteAutoInertToken");
		
		// Runs on the calling thread, not the UI thread, and passes empty description and token
		// strings with a null third argument.
		ISFB.getInstance(UnityPlayer.currentActivity).sendInviteUseToken("", "", null);
    }

	void DoFBInviteByToken(final String token, final String description){
		ISLog.i(TAG, "DoFBInviteByToken : token = " + token + " description = " + description);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// Argument order differs from this method's: the description goes first and the
				// token second.
				ISFB.getInstance(UnityPlayer.currentActivity).sendInviteUseToken(description, token, null);
			}
		});
	}
	
	void DoFBGetInfo(){
		ISLog.i(TAG, "DoFBGetInfo");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ArrayList<String> s_aUser_ids = new ArrayList<String>();
				// Requests user info with an empty id list.
				ISFB.getInstance(UnityPlayer.currentActivity).getUserInfoList(s_aUser_ids);
			}
		});
	}

	public String DoAFgetConversionData(){
		ISLog.i(TAG, "DoAFgetConversionData");
		// Returns synchronously on the calling thread; AfGetConversionData and
		// AF_getConversionData make the same call.
		return ISAF.getInstance().getConversionData();
	}

	public String AfGetConversionData(){
		ISLog.i(TAG, "AfGetConversionData");
		return ISAF.getInstance().getConversionData();
	}
	
	public void DoTrackEvent(final String eventName, final String eventValues){
		ISLog.i(TAG, "DoTrackEvent : eventName = " + eventName + " eventValues = " + eventValues);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// DoTrackEvent and AF_trackEvent forward identical arguments to the same ISAF
				// call.
				ISAF.getInstance().trackEvent(eventName, eventValues);
			}
		});
	}
	
	void AF_trackEvent(final String eventName, final String eventValues){
		ISLog.i(TAG, "AF_trackEvent : eventName = " + eventName + " eventValues = " + eventValues);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				ISAF.getInstance().trackEvent(eventName, eventValues);
			}
		});
	}
	
	String AF_getConversionData(){
		ISLog.i(TAG, "AF_getConversionData");
		return ISAF.getInstance().getConversionData();
	}
	
	//此行程式碼僅供Demo使用///////////////////////////////////////////////////////////////////////////////
	void GetUID_OnlyUseOnDemo(final String LoginCode){
		ISLog.i(TAG, "GetUID_OnlyUseOnDemo");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// The result reaches Unity through UID_CallBack, so SetRequestCallback must have
				// created it before this runs.
				GetUID_OnlyUseOnDemo.getInstance(UnityPlayer.currentActivity).getUID(LoginCode, UID_CallBack);
			}
		});
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	void DoStartRelogin(final String ReloginKey){
		ISLog.i(TAG, "DoStartRelogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerRelogin(ReloginKey);
			}
		});
	}
	
	void DoStartFastLogin(){
		ISLog.i(TAG, "DoStartFastLogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerFastLogin();
			}
		});
	}
	
	void DoStartFacebookLogin(){
		ISLog.i(TAG, "DoStartFacebookLogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				// An empty string is passed to the SDK login call, as DoStartGoogleLogin does for
				// Google.
				DemoApp_ISGame.CustomerFBLogin("");
			}
		});
	}
	
	void DoStartFacebookBinding(final String UID){
		ISLog.i(TAG, "DoStartFacebookBinding : UID = " + UID);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerFBBinding(UID);
			}
		});
	}
	
	void DoStartGoogleLogin(){
		ISLog.i(TAG, "DoStartGoogleLogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerGoogleLogin("");
			}
		});
	}
	
	void DoStartGoogleBinding(final String UID){
		ISLog.i(TAG, "DoStartGoogleBinding");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerGoogleBinding(UID);
			}
		});
	}
	
	void DoShowPolicy(){
		ISLog.i(TAG, "DoShowPolicy");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerProvisionPage();
			}
		});
	}
	
	void DoMaintainTest(){
		// Uses an empty message and a null url for the maintenance page.
		DoMaintainTest("", null);
	}
	
	void DoMaintainTest(final String message, final String url){
		ISLog.i(TAG, "DoMaintainTest");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.CustomerMaintain(message, url);
			}
		});
	}
	
	void DoSetLocalize(){
		ISLog.i(TAG, "DoSetLocalize");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.changeLocale();
			}
		});
	}
	
	void ChangeSDKMode(final boolean SDKMode){
		ISLog.i(TAG, "ChangeSDKMode : SDKMode = " + SDKMode);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.setSDKMode(SDKMode);
			}
		});
	}
	
	void ChangeDirectServer(){
		ISLog.i(TAG, "ChangeDirectServer");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.Change_API_TestMode();
			}
		});
	}
	
	public boolean GetDirectServer(){
		ISLog.i(TAG, "GetDirectServer");
		// Reads the test mode flag synchronously on the calling thread, so right after
		// ChangeDirectServer it may still return the old value until the posted toggle has run.
		return DemoApp_ISGame.getAPI_TestMode();
	}
	
	public void ResendReceiptByActive(){
		ISLog.i(TAG, "ResendReceiptByActive");
		// Calls billing directly on the calling thread; its outcome arrives through
		// recoupSuccessCallback or recoupErrorCallback.
		ISBilling.getInstance().CheckRecoup();
	}
	
	public void StartBuy(String productid, String hash){
		ISLog.i(TAG, "StartBuy : productid = " + productid + " hash = " + hash);
		// Also runs on the calling thread; the result returns through the buy callbacks in
		// BillingCallback.
		ISBilling.getInstance().StartBuy(productid, hash);
	}
	/**********************API_For Unity End**********************/
	
	/**********************API_For ISGame**********************/
	//此行程式碼僅供Demo使用///////////////////////////////////////////////////////////////////////////////
	void GetHash_OnlyUseOnDemo(){
		ISLog.i(TAG, "GetHash_OnlyUseOnDemo");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				try {
					// A hash is requested only when the SDK reports its user data as complete;
					// otherwise the SDK's user info text is sent to Unity as GetSDKMessage.
					if(DemoApp_ISGame.checkUserData()){
						ISLog.i(TAG, "Start Get Hash ");
						// The request posts the client, platform, game user, area, server and
						// device values from the SDK; this path leaves the OpenMarket flag as it
						// is, so its reply does not open the list unless OpenMarket() raised the
						// flag.
						GetHash_OnlyUseOnDemo HashConnect = new GetHash_OnlyUseOnDemo();
						HashConnect.SetCallback(HashCallback)
						.addPostData("ClientID", DemoApp_ISGame.getClientID())
						.addPostData("ClientSecret", DemoApp_ISGame.getClient_Secrect())
						.addPostData("Platform", DemoApp_ISGame.getPlatform())
						.addPostData("GameUid", DemoApp_ISGame.getGameUid())
						.addPostData("GameArea", DemoApp_ISGame.getAreaID())
						.addPostData("GameServer", DemoApp_ISGame.getServerID())
						.addPostData("Device", DemoApp_ISGame.getDevice())
						.execute();
					}else{
						ISLog.i(TAG, "缺少必要參數 ");
						HashCallback.GetSDKLogCallback(DemoApp_ISGame.getSDKLogUserInfoText());
					}
				} catch (Exception e) {
					// Any exception is only logged, and Unity receives no callback for it.
					ISLog.ex(TAG, "Get Hash : " + e);
				}
			}
		});
	}
	
	void GetSDKVer(){
		ISLog.i(TAG, "GetSDKVer");
		// Runs on the calling thread and sends the SDK version string straight to Unity.
		UnityPlayer.UnitySendMessage(_caller,"SDKCallBackatUnity", DemoApp_ISGame.getSKDVer());
	}
	
	void GetSDKLog(){
		ISLog.i(TAG, "GetSDKLog");
		// Depends on HashCallback, which exists only after SetRequestCallback has run.
		HashCallback.GetSDKLogCallback(DemoApp_ISGame.getSDKLogUserInfoText());
	}

	// Set while a hash request should open the product list once it completes
	private static boolean OpenMarket = false;
	
	/**
	 * Runs on the calling thread, unlike GetHash_OnlyUseOnDemo, and starts the two-step market
	 * flow whose second step is OpenMarket(String).
	 */
	void OpenMarket(){
		ISLog.i(TAG, "OpenMarket");
		// The flag is cleared first so that a failed user data check or an exception leaves no
		// pending request to open the list.
		OpenMarket = false;
		try {
			if(DemoApp_ISGame.checkUserData()){
				ISLog.i(TAG, "Start Get Hash ");
				// The flag is raised before execute so that it is already set when the hash reply
				// reaches HashCallback.
				OpenMarket = true;
				GetHash_OnlyUseOnDemo HashConnect = new GetHash_OnlyUseOnDemo();
				HashConnect.SetCallback(HashCallback)
				.addPostData("ClientID", DemoApp_ISGame.getClientID())
				.addPostData("ClientSecret", DemoApp_ISGame.getClient_Secrect())
				.addPostData("Platform", DemoApp_ISGame.getPlatform())
				.addPostData("GameUid", DemoApp_ISGame.getGameUid())
				.addPostData("GameArea", DemoApp_ISGame.getAreaID())
				.addPostData("GameServer", DemoApp_ISGame.getServerID())
				.addPostData("Device", DemoApp_ISGame.getDevice())
				.execute();
			}else{
				ISLog.i(TAG, "缺少必要參數 ");
				HashCallback.GetSDKLogCallback(DemoApp_ISGame.getSDKLogUserInfoText());
			}
		} catch (Exception e) {
			ISLog.ex(TAG, "Get Hash : " + e);
		}
	}

	void OpenMarket(final String hash){
		ISLog.i(TAG, "OpenMarket : Hash = " + hash);
		
		// The list opens only when hash passes CheckValue.checkValue; otherwise Unity receives an
		// SDK message instead.
		if(CheckValue.checkValue(hash)) {
			// The product list is split on commas with spaces kept; for example "a,b" gives two
			// items, while an empty list string gives one empty item.
			String[] DemoApp_Product_List_Array = DemoApp_ISGame.getProductList().split(",");   
			for (int i = 0; i < DemoApp_Product_List_Array.length; i++) {
				ISLog.i(TAG, i + " = " + DemoApp_Product_List_Array[i]);
			}
			// Stored before the dialog is shown, because the click handler reads the static Hash
			// when the user taps an item.
			Hash = hash;
			getAlertDialog("", DemoApp_Product_List_Array).show();
		}else{
			HashCallback.GetSDKLogCallback("缺少Hash");
		}
	}
	
	void DoSaveUserInfo(final String info){
		ISLog.i(TAG, "DoSaveUserInfo : info = " + info);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run(){
				DemoApp_ISGame.SaveGameInfo(info);
			}
		});
	}
	
	/**
	 * The builder is returned unshown so the caller decides when to display it; the title is empty
	 * in the only call shown.
	 */
	private AlertDialog.Builder getAlertDialog(String title, final String[] product_id){
		ISLog.i(TAG, "getAlertDialog : title = " + title);
		// Initializing an AlertDialog
        AlertDialog.Builder dialog_list = new AlertDialog.Builder(UnityPlayer.currentActivity);
        dialog_list.setTitle(title);
        dialog_list.setItems(product_id, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// which is the tapped row index, so it selects the matching id from the same array
            	// passed to setItems.
            	SelectProductID = product_id[which];
            	// Reads Hash at tap time, so a newer OpenMarket(hash) before the tap would change
            	// the hash used.
            	ISBilling.getInstance().StartBuy(product_id[which], Hash);
            }
        });

        return dialog_list;
    }
	
	/**
	 * Joins the "id" field of each object in a JSON array with commas; for example
	 * [{"id":"1"},{"id":"2"}] gives "1,2". Because the comma is added before the id is read, a
	 * second object without "id" stops the loop and returns "1,", and invalid JSON returns the
	 * empty string.
	 */
	public String DemoApp_GetFBID(String message){
		ISLog.i(TAG, "DemoApp_GetFBID");
		String ReturnList = "";
		
		JSONArray returnData;
		try {
			returnData = new JSONArray(message);

			ISLog.i(TAG, "length = " + returnData.length());
			
			for(int i=0; i<returnData.length(); i++){
				if(i!=0)
					ReturnList += ",";
				
				ISLog.i(TAG, "Friend ID" + i + " = " + returnData.getJSONObject(i).getString("id"));
				
				ReturnList += returnData.getJSONObject(i).getString("id");
			}
		} catch (Exception e) {
			ISLog.ex(TAG, "getInviteFriendListComplete" + e);
		}

		return ReturnList;
	}
	/**********************API_For ISGame End**********************/
	
	public String DoCallSDKVer(){
		ISLog.i(TAG, "DoCallSDKVer");
		// Returns the same SDK version that GetSDKVer sends to Unity, but directly to the caller.
		return DemoApp_ISGame.getSKDVer();
	}
	
	/**
	 * Builds and shows a Yes/No dialog whose title includes the product currently in
	 * SelectProductID; it runs on the calling thread.
	 */
	void ShowConsumeDialog(){
		ISLog.i(TAG, "ShowConsumeDialog");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

		// set title
		alertDialogBuilder.setTitle("(非消耗型產品)" + SelectProductID + "已購買");

		// set dialog message
		alertDialogBuilder
			.setMessage("必須先進行消耗才能再次購買這項非消耗型產品，請選擇是否消耗這項產品。(此功能僅供測試時使用)")
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is raised before the consume request so its success callback reports
				// ISPurchaseConsume.
				Consume = true;
				ISBilling.getInstance().StartGoogleConsume(SelectProductID);
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining only closes the dialog and leaves Consume untouched.
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Returns the empty string until a product has been tapped in the product list dialog.
	 */
	public String GetSelectProduct(){
		ISLog.i(TAG, "GetSelectProduct");
		return SelectProductID;
	}
	
}
