/*
 * Entry activity of the SDK that picks a login, binding or maintenance flow from Constants.Type.
 * Depending on the type, onCreate does one of three things. It can launch a follow-up activity by
 * class name, or report an early result through Constants.mISGameCallback and finish. Otherwise it
 * sets one of the Constants.bDialog flags. Those flags are acted on later by CheckDialog, which
 * runs from onStart and onResume and builds each dialog on this activity, so a flag raised in
 * onCreate is shown once the activity is visible. The Google login path first asks for
 * GET_ACCOUNTS on Android 6.0 and later and continues in onRequestPermissionsResult. State is held
 * in static fields, mostly in Constants, not on the activity instance.
 */
package com.zallavio.ISGameSDK;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class ISGameLaunchActivity extends ISGameActivity {
    private final static String TAG = "ISGameLaunchActivity";

    /**
     * Filled from the launch intent for the cu_maintain type and read by CheckDialog when it
     * builds the maintenance dialog. Being static, they outlive this instance.
     */
    protected static String Maintain_url = null;
    protected static String Maintain_message = "";

    /**
     * Request code for the GET_ACCOUNTS request. onRequestPermissionsResult does not compare it
     * and instead re-reads the permission state.
     */
    private static final int GET_ACCOUNTS = 1;

    protected static AlertDialog.Builder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ISLog.i(TAG,"onCreate");
        // Set before branching because several branches use Constants.SDKActivity as the context
        // for dialogs and started activities.
        Constants.SDKActivity = this;
        ISLog.i(TAG, "Type = " + Constants.Type);
        ISLog.i(TAG, "Uid = " + Constants.UID);

        // Example: Type "login" with a ReloginKey that passes checkValue is switched to "relogin"
        // and handed to BindingMethodISGame. With no usable key, "login" raises the login dialog
        // flag, while "cu_relogin" reports "nonlogin" and ends the SDK.
        if("login".equals(Constants.Type) || "cu_relogin".equals(Constants.Type))
		{
			if(CheckValue.checkValue(Constants.ReloginKey))
			{
				ISLog.i(TAG,"Relogin Start");
				ISGame.setType(TAG,"relogin");
                Intent _intent = new Intent();
                _intent.setClassName(this, "com.zallavio.ISGameSDK.BindingMethodISGame");
				startActivity(_intent);
			}
			else
			{
				if("login".equals(Constants.Type))
				{
					Constants.bDialogLogin = true;
				}
				else
				{
					Constants.mISGameCallback.ISLoginCallback("nonlogin");
					ISGame.FinishSDK();
				}
			}
        }
        else if ("cu_relogin".equals(Constants.Type))
        {
            if("".equals(Constants.ReloginKey))
            {
                ISLog.i(TAG,"No Login");
                Constants.mISGameCallback.ISLoginCallback("nonlogin");
                ISGame.FinishSDK();

            }
            else{
                ISLog.i(TAG,"Start Login or Binding");
                Constants.bDialogLogin = true;
            }
            finish();
        }
        else if ("cu_fast_login".equals(Constants.Type))
        {
            ISLog.i(TAG,"cu_fast_login");
            ISLog.i(TAG,"Local = " + Constants.LOCALE);

            // Fast, Facebook and Google login all refuse to start while a UID is present. They
            // report "Need Logout" through the binding callback, not the login callback.
            if(CheckValue.checkValue(Constants.UID))
			{
				ISLog.i(TAG,"Need Logout");
				Constants.mISGameCallback.ISBindingCallback(false, "", "Need Logout");
				finish();
			}
			else
			{
                // The dialog is built on this activity. Its positive button starts
                // BindingMethodISGame with launchMode fast_login; its negative button ends the SDK
                // without any callback.
                new AlertDialog.Builder(Constants.SDKActivity)
                        .setTitle(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_title"))
                        .setMessage(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_msg"))
                        .setPositiveButton(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_postitivebtn"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        ISLog.i(TAG,"startFastLoginFlow");
                                        Intent _intent = new Intent();
                                        _intent.putExtra("launchMode", "fast_login");
                                        _intent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodISGame");
                                        startActivity(_intent);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_nagitivebtn"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        ISGame.FinishSDK();
                                    }
                                })
                        .show();
            }
        }
        else if ("cu_fb_login".equals(Constants.Type))
        {
            if(CheckValue.checkValue(Constants.UID))
            {
                ISLog.i(TAG,"Need Logout");
                Constants.mISGameCallback.ISBindingCallback(false, "", "Need Logout");
                finish();
            }
            else
            {
                ISLog.i(TAG,"startFBLoginFlow");
                Intent _intent = new Intent();
                _intent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodFB");
                Constants.SDKActivity.startActivity(_intent);
            }
        }
        else if ("cu_google_login".equals(Constants.Type))
        {
            if(CheckValue.checkValue(Constants.UID))
            {
                ISLog.i(TAG,"Need Logout");
                Constants.mISGameCallback.ISBindingCallback(false, "", "Need Logout");
                finish();
            }
            else{

                // The Google flow is gated on the permission check and may continue in
                // onRequestPermissionsResult rather than from here.
                checkPermission();
            }

        }
        else if ("binding".equals(Constants.Type) || "cu_fb_binding".equals(Constants.Type) || "cu_google_binding".equals(Constants.Type))
            {
                ISLog.i(TAG,"binding");
                // A uid extra on the launch intent replaces the stored UID before the check below.
                if (getIntent().hasExtra("uid")) Constants.UID = getIntent().getStringExtra("uid");
                // With a UID, all three binding types go to BindingMethodCheck. Without one, only
                // plain "binding" shows the guest binding dialog, and the cu_ variants report
                // "nonlogin" and finish.
                if(CheckValue.checkValue(Constants.UID))
                {
                    ISLog.i(TAG,"Show DialogBindingSuccess And Binding");
                    Intent _intent = new Intent();
                    _intent.setClassName(this, "com.zallavio.ISGameSDK.BindingMethodCheck");
                    startActivity(_intent);

                }
                else
                {
                    if("binding".equals(Constants.Type))
                    {
                        ISLog.i(TAG,"Show DialogBindingGuest ");
                        Constants.bDialogBinding = true;
                    }
                    else
                    {
                        ISLog.i(TAG,"No Login");
                        Constants.mISGameCallback.ISBindingCallback(false, "", "nonlogin");
                        finish();
                    }

                }
            }
        else if ("cu_maintain".equals(Constants.Type))
        {
            ISLog.i(TAG,"cu_maintain");
            // getStringExtra returns null for a missing extra, so either field can become null
            // despite the "" default.
            Maintain_url = getIntent().getStringExtra("url");
            Maintain_message = getIntent().getStringExtra("message");
            Constants.bDialogMaintain = true;

        }
        else
        {
            ISLog.i(TAG,"type error");
            finish();
        }

    }

    /**
     * Runs from both onStart and onResume, so on a normal start it runs twice in a row. Each run
     * creates and shows a new dialog for every flag still set that this activity does not show
     * yet, in the order login, binding, binding success, maintenance.
     */
    private void CheckDialog() {
        ISLog.i(TAG, "CheckDialog");
        ISLog.i(TAG, "Type = " + Constants.Type);
        ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);

        // Reset on every call so dialogs and later code use the activity now in front.
        Constants.SDKActivity = this;
        Orientation.setOrientation(this);
        // The locale is applied before any dialog is created, so dialog strings load in
        // Constants.LOCALE.
        Zone zone = new Zone(this);
        zone.setLocale(Constants.LOCALE);

        // Each dialog has its own try, so failing to build one does not stop the checks after it.
        if (Constants.bDialogLogin && !isShowing(Constants.mDialogLogin)) {
            ISLog.i(TAG, "Start Check LoginDialog");
            try {
                ISLog.i(TAG, "Show LoginDialog");
                Constants.mDialogLogin = DialogLogin.create(this);
                Constants.mDialogLogin.showDialog();
            } catch (final Exception ex) {
                ISLog.ex(TAG, "Non LoginDialog");
            }
        }
        if (Constants.bDialogBinding && !isShowing(Constants.mDialogBinding)) {
            ISLog.i(TAG, "Start Check BindingDialog");
            try {
                ISLog.i(TAG, "UID = " + Constants.UID);
                Constants.mDialogBinding = DialogBindingGuest.create(this);
                Constants.mDialogBinding.showDialog();
            } catch (final Exception ex) {
                ISLog.ex(TAG, "Non BindingDialog");
            }
        }
        if (Constants.bDialogBindingSuccess && !isShowing(Constants.mDialogBindingSuccess)) {
            ISLog.i(TAG, "Start Check BindingSuccessDialog");
            try {
                ISLog.i(TAG, "UID = " + Constants.UID);
                // Raising the success dialog clears the guest-binding flag and closes that dialog,
                // leaving only the success dialog up.
                Constants.bDialogBinding = false;
                Constants.bDialogBindingSuccess = true;
                // The state, name and info shown come from static fields of BindingMethodCheck.
                Constants.mDialogBindingSuccess = DialogBindingSuccess.create(
                        Constants.SDKActivity, BindingMethodCheck.BindingState, BindingMethodCheck.BindingName, BindingMethodCheck.BindingInfo);
                Constants.mDialogBindingSuccess.showDialog();
                Constants.mDialogBinding.dismiss();
            } catch (final Exception ex) {
                ISLog.ex(TAG, "Non BindingSuccessDialog");
            }
        }
        if (Constants.bDialogMaintain && !isShowing(Constants.mDialogMaintain)) {
            ISLog.i(TAG, "Start Check Maintain");
            try {
                ISLog.i(TAG, "UID = " + Constants.UID);
                // Uses the message and url captured in onCreate for the cu_maintain type.
                Constants.mDialogMaintain = DialogMaintain.create(Maintain_message, Maintain_url);
                Constants.mDialogMaintain.showDialog();
            } catch (final Exception ex) {
                ISLog.ex(TAG, "Non MaintainDialog");
            }
        }

    }

    /**
     * True while the dialog is up on this activity. One left by an earlier launch does not count.
     */
    private boolean isShowing(Dialog dialog) {
        // The dialog's context is unwrapped one level, so only a dialog created with this activity
        // as its base context matches.
        return dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == this;
    }
    /**
     * From Android 6.0, a granted permission goes straight to the login flow and a missing one is
     * requested through getPermission. Below 6.0, permissions are granted at install, so the flow
     * starts directly.
     */
    public void checkPermission() {
        ISLog.i(TAG, "checkPermission");
        // If Android 6.0 above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = ContextCompat.checkSelfPermission(Constants.SDKActivity, Manifest.permission.GET_ACCOUNTS);
            if (res != PackageManager.PERMISSION_GRANTED) {
                getPermission();
            }
            else{
                startGoogleLoginFlow();
            }
        }
       else {
            startGoogleLoginFlow();
        }

    }
    public void getPermission(){
        ISLog.i(TAG, "getPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = ContextCompat.checkSelfPermission(Constants.SDKActivity, Manifest.permission.GET_ACCOUNTS);
            if(res != PackageManager.PERMISSION_GRANTED){
                // The request is asynchronous; the answer arrives in onRequestPermissionsResult
                // with request code GET_ACCOUNTS.
                ActivityCompat.requestPermissions(Constants.SDKActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, GET_ACCOUNTS);
            }
            else{
                ISLog.i(TAG, "Start Google Init");
                startGoogleLoginFlow();
            }
        }
        else {
            ISLog.i(TAG, "Start Google Init");
            startGoogleLoginFlow();
        }
    }

    public void startGoogleLoginFlow() {

        ISLog.i(TAG, "startGoogleLoginFlow");
        Intent _intent = new Intent();

        // Starts from Constants.SDKActivity, which onCreate and CheckDialog set to this activity.
        _intent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodGoogle");
        Constants.SDKActivity.startActivity(_intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ISLog.i(TAG,"onRequestPermissionsResult : requestCode ="+ requestCode + " Request permissions=" +permissions + "  int= " + grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission is checked again instead of reading grantResults, so the outcome
            // matches the current grant state whatever the request returned.
            int res = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            if (res != PackageManager.PERMISSION_GRANTED) {
                ISLog.i(TAG, "No  Permissions");
                // On denial, the SDK is ended only for the Google login and binding types. For any
                // other type, the activity stays open and nothing is started.
                if ("cu_google_login".equals(Constants.Type) || "cu_google_binding".equals(Constants.Type)){
                    ISGame.FinishSDK();
                }
            }
            else{
                startGoogleLoginFlow();
            }
        }
        else {
            startGoogleLoginFlow();
        }


    }
    @Override
    protected void onStart() {
        super.onStart();
        ISLog.i(TAG, "onStart");
        CheckDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ISLog.i(TAG,"onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ISLog.i(TAG,"onResume");
        // Because this runs on every return to the foreground, a dialog that was closed while its
        // flag stayed set is built again.
        CheckDialog();
    }

}
