/*
 * Activity that posts Constants.UID to the binding-check API when it is created and handles the
 * reply in done. A valid reply records the bound username in static fields and sets the binding
 * dialog flags in Constants. msgId 1002 finishes this screen and, depending on Constants.Type,
 * either starts BindingMethodFB, starts BindingMethodGoogle after a GET_ACCOUNTS permission check,
 * or sets the type to "binding" and raises Constants.bDialogBinding. Any other id shows an error
 * dialog.
 */
package com.zallavio.ISGameSDK;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.json.JSONObject;

public class BindingMethodCheck extends ISGameActivity implements BindingMethod {
	private static final String TAG = "BindingMethodCheck";
	private Intent mIntent;
	
	/**
	 * These are static, so the last check result stays readable from other classes after this
	 * activity finishes.
	 */
	protected static boolean BindingState = false;
	protected static String BindingName = "";
	protected static String BindingInfo = "";
	/**
	 * Request code passed with the GET_ACCOUNTS permission request.
	 */
	private static final int GET_ACCOUNTS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISLog.i(TAG, "onCreate");
		ISLog.i(TAG, "Type = " + Constants.Type);
		
		mIntent = new Intent();
		ISLog.i(TAG, "Constants.UID = " + Constants.UID);
		new Http_Platform(this).setUrl(Constants.API_BINDING_CHECK).addPostData(
				"uid", Constants.UID).execute();

	}

	@Override
	public void done(JSONObject json) {
		ISLog.i(TAG, "done");
		ISLog.i(TAG, "Type = " + Constants.Type);
		JsonValid valid = new JsonValid(json);
		String msgId = valid.getValue("msgId");

		// Built for every reply, but shown only in the two error branches.
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle("綁定狀態");
		MyAlertDialog.setPositiveButton("確定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing the error dialog finishes this activity and then calls
						// ISGame.FinishSDK.
						finish();
						ISGame.FinishSDK();
					}
				});

		if (valid.isValid()) {
			ISLog.i(TAG, "已綁定");
			Constants.bDialogBinding = false;
			Constants.bDialogBindingSuccess = true;
			BindingState = true;
			BindingName = valid.getValue("username");
			BindingInfo = "已綁定";
		} else if ("1002".equals(msgId)) {
			ISLog.i(TAG, "未綁定");
			// This activity is finished before the next step; startFBFlow and startGoogleFlow call
			// finish again.
			finish();
			if ("cu_fb_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Start cu_fb_binding");
				startFBFlow();
			} else if ("cu_google_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Start cu_google_binding");
				checkPermission();
			} else {
				ISLog.i(TAG, "Start DialogBindingGuest");
				ISGame.setType(TAG, "binding");
				Constants.bDialogBinding = true;
			}
		} else if ("8".equals(msgId)) {
			ISLog.i(TAG, "UID錯誤");
			MyAlertDialog.setMessage("UID錯誤");
			MyAlertDialog.show();
		} else {
			ISLog.i(TAG, "綁定失敗: " + valid.getValue("msg"));
			MyAlertDialog.setMessage("綁定失敗");
			MyAlertDialog.show();
		}
	}

	/**
	 * GET_ACCOUNTS is a runtime permission from API 23 (M) onward. Below that it is granted at
	 * install, so the Google flow starts directly.
	 */
	public void checkPermission() {
		// Check permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check permission
			if (ContextCompat.checkSelfPermission(Constants.SDKActivity,
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				ISLog.i(TAG, "check Permission");
				getPermission();
			} else {
				ISLog.i(TAG, "Start Google Init");
				startGoogleFlow();
			}
		} else {
			ISLog.i(TAG, "Start Google Init");
			startGoogleFlow();
		}
	}

	public void getPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check permission
			if (ContextCompat.checkSelfPermission(Constants.SDKActivity,
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				ISLog.i(TAG, "get Permission");
				// The request is made on Constants.SDKActivity, so that activity receives the
				// permission result.
				ActivityCompat.requestPermissions(Constants.SDKActivity,
						new String[] { Manifest.permission.GET_ACCOUNTS },
						GET_ACCOUNTS);
			} else {
				ISLog.i(TAG, "Start Google Init");
				startGoogleFlow();
			}
		} else {
			ISLog.i(TAG, "Start Google Init");
			startGoogleFlow();
		}
	}

	private void startFBFlow() {
		ISLog.i(TAG, "startFBFlow");
		// Reuses the intent created in onCreate and launches it from Constants.SDKActivity instead
		// of this activity.
		mIntent.setClassName(Constants.SDKActivity,
			"com.zallavio.ISGameSDK.BindingMethodFB");
		Constants.SDKActivity.startActivity(mIntent);
		finish();
	}

	public void startGoogleFlow() {
		ISLog.i(TAG, "startGoogleFlow");
		mIntent.setClassName(Constants.SDKActivity,
				"com.zallavio.ISGameSDK.BindingMethodGoogle");
		Constants.SDKActivity.startActivity(mIntent);
		finish();
	}	

	/**
	 * Static and assigned only in showProgressDialog, so dismissProgressDialog expects
	 * showProgressDialog to have run first. Dismissing also finishes this activity.
	 */
	private static ProgressDialog mProcessDialog;

	@Override
	public void showProgressDialog() {
		ISLog.i(TAG, "showProgressDialog");
		mProcessDialog = ProgressDialog.show(this, "", ResourceIDHelper.getString("isg_wait_for_isgame_response"),
				true);
	}

	@Override
	public void dismissProgressDialog() {
		ISLog.i(TAG, "dismissProgressDialog");
		if (mProcessDialog.isShowing())
			mProcessDialog.dismiss();
		finish();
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
