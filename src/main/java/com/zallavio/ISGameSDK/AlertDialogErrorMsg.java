/*
 * Shows an alert dialog on the stored activity for an error response JSON, choosing the dialog by
 * msgId. Id 1411 gets an HTML message built from the response's device name, with a confirm button
 * that posts the device's validKey to the change-device API. Id 1311 gets a binding-failure title,
 * and every other id gets a login-failed dialog. initDialog reads the activity, callback and JSON
 * that getInstance last set. onResume and onPause are forwarded to Adjust.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.adjust.sdk.Adjust;

import org.json.JSONObject;

class AlertDialogErrorMsg extends Activity {
	private static final String TAG = "AlertDialogErrorMsg";
	private static Activity mActivity;
	private static AlertDialogErrorMsg instance;
	private BindingMethod mCallback;
	private JSONObject mJson;

	/**
	 * Single shared instance. Each call sets the activity, callback and JSON the next dialog uses.
	 */
	public static AlertDialogErrorMsg getInstance(Activity activity,
			BindingMethod callback, JSONObject json) {
		if (instance == null) {
			instance = new AlertDialogErrorMsg(activity, callback, json);
		}
		instance.mCallback = callback;
		instance.mJson = json;
		mActivity = activity;
		return instance;
	}

	protected AlertDialogErrorMsg(Activity activity, BindingMethod callback,
			JSONObject json) {
		mActivity = activity;
		mCallback = callback;
		mJson = json;
	}

	public AlertDialogErrorMsg initDialog(
			DialogInterface.OnClickListener listenerCancel) {
		ISLog.i(TAG, "initDialog");

		JsonValid valid = new JsonValid(mJson);
		String msgId = valid.getValue("msgId");
		String msg = valid.getValue("msg");
		/* 1411 重複登入 */
		if ("1411".equals(msgId)) {
			JsonValid device = new JsonValid(valid.getObject("device"));
			String device_info_str = device.getValue("name");

			// This value stays "unknown" whenever the replace, the split or the index below
			// throws, because the catch swallows the exception.
			String device_name = "unknown";
			try {
			    // Example: "Android,Pixel,13" becomes "Pixel,13", which splits into "Pixel" and
			    // "13" and gives "Pixel<br />13". A name with no comma left gives one part, so
			    // index 1 throws.
			    device_info_str = device_info_str.replace("Android,", "");
				String [] device_info = device_info_str.split(",",3);
				device_name = device_info[0] + "<br />" + device_info[1];
			}
			catch(Exception exception) {
			}

			// The resource string is used as a format pattern, and device_name is its single
			// argument.
			String html = String.format(
					ResourceIDHelper.getString("isg_has_signin_by_other_device"),
					device_name);
			
			Spanned _msg = null;
			// The flags overload of fromHtml exists from API 24 (N) onward. Older versions use the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				_msg = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY); 
			} else {
				_msg = Html.fromHtml(html);
			}
			
            DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ISLog.i(TAG, "onClick");
                    // Runs on confirm. mCallback is read when the button is clicked, so the
                    // request uses whichever callback the latest getInstance set.
                    new Http_Platform(mCallback).setUrl(
                            Constants.API_CHANGE_DEVICE).addPostData(
                            "valid_code", device.getValue("validKey")).execute();
                }
            };
			
			// The cancel listener is used as the negative button in this dialog.
			showConfirmMSG(_msg,yes,listenerCancel);
		} else if ("1311".equals(msgId)) {
			ISLog.i(TAG, "error: " + msg);
			showErrorBindMSG(msg, listenerCancel);
		} else if ("".equals(msgId) || "0".equals(msgId)) {
			// Empty and "0" ids get the same dialog as the final else branch; only this log line
			// differs.
			ISLog.i(TAG, "error: " + msg);
			showErrorMSG(msg, listenerCancel);
		} else {
			showErrorMSG(msg, listenerCancel);
		}
		return this;
	}

	private void showErrorMSG(String msg,
			DialogInterface.OnClickListener listenerCancel) {
		ISLog.i(TAG, "showErrorMSG");
		// The dialog is not cancelable, so it closes only through its button, which runs
		// listenerCancel.
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mActivity);
		MyAlertDialog.setTitle(ResourceIDHelper.getString("isg_login_failed"));
		MyAlertDialog.setMessage(msg);
		MyAlertDialog.setPositiveButton(
				ResourceIDHelper.getString("isg_dialog_confirm"), listenerCancel)
				.setCancelable(false);
		MyAlertDialog.show();
	}

	private void showErrorBindMSG(String msg,
			DialogInterface.OnClickListener listenerCancel) {
		ISLog.i(TAG, "showErrorBindMSG");
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mActivity);
		MyAlertDialog.setTitle(ResourceIDHelper.getString("bind_failure"));
		MyAlertDialog.setMessage(msg);
		MyAlertDialog.setPositiveButton(
				ResourceIDHelper.getString("isg_dialog_confirm"), listenerCancel)
				.setCancelable(false);
		MyAlertDialog.show();
	}

	private void showConfirmMSG(Spanned msg,
                                DialogInterface.OnClickListener listenerYes,
                                DialogInterface.OnClickListener listenerNo) {
		ISLog.i(TAG, "showConfirmMSG");
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mActivity);
		// The title is a fixed literal, while the other dialogs take their titles from resources.
		MyAlertDialog.setTitle("Tip");
		MyAlertDialog.setMessage(msg);
		MyAlertDialog.setPositiveButton(
				ResourceIDHelper.getString("isg_dialog_confirm"), listenerYes)
				.setNegativeButton(
						ResourceIDHelper.getString("isg_dialog_cancel"), listenerNo)
				.setCancelable(false);
		MyAlertDialog.show();
	}
	
    @Override
   	protected void onResume() {
   		// Forwards this activity's lifecycle events to the Adjust SDK.
   		super.onResume();
   		Adjust.onResume();
   	}
       
       @Override
   	protected void onPause() {
   		super.onPause();
   		Adjust.onPause();
   	}

}
