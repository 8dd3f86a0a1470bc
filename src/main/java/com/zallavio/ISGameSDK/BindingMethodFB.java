/*
 * Runs a Facebook login inside an activity and sends the access token to the platform, either to
 * bind it to the current guest account or to log in. onCreate registers this activity as the login
 * callback and starts the login at once. The SDK's result comes back through onActivityResult into
 * callbackManager, which calls onSuccess, onCancel or onError. onSuccess picks the API from the
 * static Constants.Type and Constants.UID, and done then acts on the JSON result, updating fields
 * the rest of the SDK shares.
 */
package com.zallavio.ISGameSDK;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class BindingMethodFB extends ISGameActivity implements BindingMethod, FacebookCallback<LoginResult> {
	private static final String TAG = "BindingMethodFB";
	private CallbackManager callbackManager;
	/**
	 * Static, so it holds the dialog from the most recent showProgressDialog call across
	 * instances, and dismissProgressDialog acts on that one.
	 */
	private static ProgressDialog mProcessDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISLog.i(TAG, "onCreate");
		ISLog.i(TAG, "Type = " + Constants.Type);
		ISLog.i(TAG, "FB_APP_ID = " + Constants.FB_APPID);
		callbackManager = CallbackManager.Factory.create();
		// The callback must be registered before StartLogin runs, or the login result would have
		// no receiver.
		LoginManager.getInstance().registerCallback(callbackManager, this);
		StartLogin();
	}

	private void StartLogin() {
		ISLog.i(TAG, "StartLogin");
		ArrayList<String> permissions = new ArrayList<String>();
		permissions.add("user_friends");
		permissions.add("email");
		LoginManager.getInstance().logInWithReadPermissions(this, permissions);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook SDK; without this line none of the FacebookCallback
		// methods would be called.
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void done(JSONObject result) {

		ISLog.i(TAG, "FB done~");
		ISLog.i(TAG, "Type = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
		JsonValid valid = new JsonValid(result);
		if (valid.isValid()) {
			// Both binding types take this branch and record the binding alike; only the error
			// path below tells them apart.
			if ("fb_binding".equals(Constants.Type) || "cu_fb_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Binding Success");
				// Any exception from the dismiss, including one from a binding dialog that was
				// never set, is caught and only logged, so the flags below are still set.
				try {
					ISLog.i(TAG, "UID = " + Constants.UID);
					Constants.mDialogBinding.dismiss();

				} catch (Exception e) {
					ISLog.i(TAG, "Dismiss BindingDialog");
				}
				Constants.LoginStatus = "FB";
				Constants.bDialogBinding = false;
				Constants.bDialogBindingSuccess = true;

				// ISGame中繼物件
				BindingMethodCheck.BindingState = true;
				BindingMethodCheck.BindingName = valid.getValue("username");
				BindingMethodCheck.BindingInfo = "綁定Facebook 完成";
				finish();
			} else {
				ISLog.i(TAG, "Login Success");
				Constants.LoginStatus = "FB";
				// A successful login reports Constants.LoginCode to the game's callback, then
				// closes the SDK as well as this activity.
				Constants.mISGameCallback.ISLoginCallback(Constants.LoginCode);
				ISGame.FinishSDK();
				finish();
			}
		} else {
			ISLog.i(TAG, "FB Error");
			// On an invalid result the activity stays open until the error dialog's button is
			// pressed.
			AlertDialogErrorMsg alertDialog = new AlertDialogErrorMsg(BindingMethodFB.this, this, result);
			alertDialog.initDialog(new DialogInterface.OnClickListener() {

				@Override

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					if ("cu_fb_binding".equals(Constants.Type)) {
						ISGame.FinishSDK();
					}
					ISGame.setType(TAG, "");
				}
			});
		}
	}

	@Override
	public void onSuccess(LoginResult result) {
		ISLog.i(TAG, "onSuccess!!");
		ISLog.i(TAG, "Type = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
		ISLog.i(TAG, "AccessToken: " + result.getAccessToken());
		ISLog.i(TAG, "UID = " + Constants.UID);
		Constants.LoginStatus = "FB";
		String at = AccessToken.getCurrentAccessToken().getToken();
		Http_Platform _task = new Http_Platform(this);
		if ("fb_binding".equals(Constants.Type) || "cu_fb_binding".equals(Constants.Type)) {

			// When CheckValue accepts the UID, the token is bound to that account. Otherwise the
			// request becomes a login and Type is switched to "fb_login" so done takes its login
			// branch. For example, Type "fb_binding" with no usable UID ends as a plain login.
			if (CheckValue.checkValue(Constants.UID)) {
				ISLog.i(TAG, "Start Binding");
				_task.setUrl(Constants.API_BINDING_GUEST).addParty3rdParameters(at, Constants.FB_APPID, Constants.UID)
						.execute();
			} else {
				ISLog.i(TAG, "Start Login");
				ISGame.setType(TAG, "fb_login");
				_task.setUrl(Constants.API_LOGIN_FB).addParty3rdParameters(at, Constants.FB_APPID).execute();
			}

		} else {
			ISLog.i(TAG, "Start Login");
			ISGame.setType(TAG, "fb_login");
			_task.setUrl(Constants.API_LOGIN_FB).addParty3rdParameters(at, Constants.FB_APPID).execute();
		}
	}

	@Override
	public void onCancel() {
		ISLog.i(TAG, "onCancel!!");
		ISLog.i(TAG, "TYPE = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
		// Cancel handling depends on both fields. For example, LoginStatus "Fast" with Type
		// "fb_binding" resets Type to "binding", while either "cu_" type closes the whole SDK.
		if ("Fast".equals(Constants.LoginStatus)) {
			ISLog.i(TAG, "FB Binding Cancel");
			if ("fb_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Reset Type to Binding");
				ISGame.setType(TAG, "binding");
			} else if ("cu_fb_login".equals(Constants.Type) || "cu_fb_binding".equals(Constants.Type)) {
				ISLog.i(TAG, " CU FB Cancel");
				ISGame.FinishSDK();
			} else {
				ISLog.i(TAG, "Type Error");
			}
		} else {
			if ("fb_login".equals(Constants.Type)) {
				ISLog.i(TAG, "FB Login Cancel");
				ISLog.i(TAG, "Reset Type to Login");
				ISGame.setType(TAG, "login");
				finish();
			} else if ("cu_fb_login".equals(Constants.Type) || "cu_fb_binding".equals(Constants.Type)) {
				ISLog.i(TAG, " CU FB Cancel");
				ISGame.FinishSDK();
			} else if ("".equals(Constants.LoginStatus) && "fb_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Reset Type to Binding");
				ISGame.setType(TAG, "binding");
				ISLog.i(TAG, "DialgBindGuest Nonlogin FB LoginCancel");
			} else {
				ISLog.i(TAG, "Type Error");
			}
		}
		finish();
	}

	@Override
	public void onError(FacebookException error) {
		ISLog.i(TAG, "onError!!");
		ISGame.setType(TAG, "");
		finish();
	}

	// ----------------------- ISGame Application methods -----------------------
	@Override
	public void showProgressDialog() {
		ISLog.i(TAG, "showProgressDialog");
		ISLog.i(TAG, "TXT = " + ResourceIDHelper.getString("isg_wait_for_isgame_response"));
		mProcessDialog = ProgressDialog.show(this, "", ResourceIDHelper.getString("isg_wait_for_isgame_response"),
				true);
	}

	@Override
	public void dismissProgressDialog() {
		ISLog.i(TAG, "dismissProgressDialog");
		if (mProcessDialog.isShowing()) {
			mProcessDialog.dismiss();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
