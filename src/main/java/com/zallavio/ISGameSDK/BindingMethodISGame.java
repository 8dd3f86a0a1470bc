package com.zallavio.ISGameSDK;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Activity for the iSGame account itself: a guest (fast) login, or a relogin with
 * Constants.ReloginKey. The platform reply arrives in done.
 */
public class BindingMethodISGame extends ISGameActivity implements BindingMethod {
	private static final String TAG = "BindingMethodISGame";
	private static ProgressDialog mProcessDialog;
	private boolean mFastLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISLog.i(TAG, "onCreate");
		ISLog.i(TAG, "Type = " + Constants.Type);
		// The login dialog sets Type fast_login; the game's own fast login comes with the extra.
		mFastLogin = "fast_login".equals(Constants.Type)
				|| "fast_login".equals(getIntent().getStringExtra("launchMode"));
		if (mFastLogin) {
			ISLog.i(TAG, "Start Guest Login");
			new Http_Platform(this).setUrl(Constants.API_LOGIN_GUEST).execute();
		} else if ("relogin".equals(Constants.Type)) {
			ISLog.i(TAG, "Start Relogin");
			new Http_Platform(this).setUrl(Constants.API_RELOGIN)
					.addPostData("relogin_key", Constants.ReloginKey).execute();
		} else {
			ISLog.i(TAG, "type error");
			finish();
		}
	}

	@Override
	public void done(JSONObject result) {
		ISLog.i(TAG, "ISGame done");
		ISLog.i(TAG, "Type = " + Constants.Type);
		JsonValid valid = new JsonValid(result);
		if (valid.isValid()) {
			ISLog.i(TAG, "Login Success");
			Constants.LoginStatus = "Fast";
			Constants.mISGameCallback.ISLoginCallback(Constants.LoginCode);
			ISGame.FinishSDK();
			finish();
		} else {
			ISLog.i(TAG, "ISGame Error");
			AlertDialogErrorMsg alertDialog = new AlertDialogErrorMsg(BindingMethodISGame.this, this, result);
			alertDialog.initDialog(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					// From the login dialog the dialog stays for another choice; otherwise
					// nothing is left on screen, so the SDK closes.
					if (!"fast_login".equals(Constants.Type)) {
						ISGame.FinishSDK();
					}
					ISGame.setType(TAG, "");
				}
			});
		}
	}

	// ----------------------- ISGame Application methods -----------------------
	@Override
	public void showProgressDialog() {
		ISLog.i(TAG, "showProgressDialog");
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
}
