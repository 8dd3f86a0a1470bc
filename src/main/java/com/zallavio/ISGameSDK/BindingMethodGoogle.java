/*
 * Signs the user in with Google+ through GoogleApiClient, fetches an OAuth token in the
 * background, and sends it to the platform to bind a guest account or to log in. onStart connects
 * the client. A failed connection is resolved through a screen started for result, and
 * onActivityResult reconnects or retries the token. onConnected calls getToken, whose
 * onPostExecute picks the API from Constants.Type and Constants.UID, and done acts on the JSON
 * result. Every cancellation goes through processFinish. The flags mIntentInProgress,
 * mSignInClicked and mIsCheckinPermission carry state between these callbacks.
 */
package com.zallavio.ISGameSDK;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import org.json.JSONObject;

public class BindingMethodGoogle extends ISGameActivity implements BindingMethod, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "BindingMethodGoogle";
	/**
	 * Request codes share the activity-result switch. The dialog id lives in a separate namespace
	 * used by showDialog and onCreateDialog, so its value matching REQUEST_CODE_SIGN_IN does not
	 * clash.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;
	private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	private static final int REQUEST_CODE_TOKEN = 3;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set by signin and cleared on connection or a non-OK result. While true, onConnectionFailed
	 * resolves directly instead of first checking Play Services availability in signin.
	 */
	private boolean mSignInClicked;
	/**
	 * Last failure from onConnectionFailed; resolveSignInError starts its resolution.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * True while a sign-in resolution or token consent screen started for result is open. It makes
	 * onConnectionFailed ignore failures and keeps onStop from ending the activity.
	 */
	private boolean mIntentInProgress;
	/**
	 * Set at the start of getToken and never cleared in this class, so a later onConnected does
	 * not start a second token fetch.
	 */
	private boolean mIsCheckinPermission;
	private static ProgressDialog mProcessDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISLog.i(TAG, "onCreate");
		ISLog.i(TAG, "Type = " + Constants.Type);
		// This activity receives both connection callbacks, so onConnected and onConnectionFailed
		// drive the whole flow.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(
						Plus.API,
						Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS)
								.build()).addScope(Plus.SCOPE_PLUS_LOGIN)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		ISLog.i(TAG, "Google Init Complete");
	}

	@Override
	protected void onStart() {
		super.onStart();
		ISLog.i(TAG, "onStart");
		ISLog.i(TAG, "Connect");
		// The outcome arrives in onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ISLog.i(TAG, "onStop");
		// A screen started for result (sign-in resolution or token consent) stops this activity
		// too; it stays for that result.
		if (mIntentInProgress) {
			return;
		}
		if (mGoogleApiClient.isConnected()) {
			ISLog.i(TAG, "ReConnect");
			// Clearing the default account makes the next sign-in ask for an account again.
			// Leaving the foreground otherwise ends this activity.
			mGoogleApiClient.clearDefaultAccountAndReconnect();
		}
		ISLog.i(TAG, " DisConnect");
		mGoogleApiClient.disconnect();
		finish();
	}

	private void signin() {
		ISLog.i(TAG, "signin");
		// A connect already in progress will report its own outcome, so nothing is started then.
		if (!mGoogleApiClient.isConnecting()) {
			int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

			if (available != ConnectionResult.SUCCESS) {
				showDialog(DIALOG_GET_GOOGLE_PLAY_SERVICES);
			} else {
				mSignInClicked = true;
				resolveSignInError();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ISLog.i(TAG, "onCreateDialog");
		// DIALOG_GET_GOOGLE_PLAY_SERVICES is the only dialog. Its button starts the fix under
		// REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES; a cancel ends the flow as a cancelled sign-in does.
		return GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this,
				REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						processFinish();
					}
				});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ISLog.i(TAG, "onActivityResult");
		ISLog.i(TAG, "requestCode: " + String.valueOf(requestCode));
		ISLog.i(TAG, "resultCode: " + String.valueOf(resultCode));
		// All three request codes share one handling; any other code is only logged.
		switch (requestCode) {
		case REQUEST_CODE_SIGN_IN:
		case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
		case REQUEST_CODE_TOKEN:
			// The screen started for result has returned, so failures and onStop are handled
			// normally again.
			mIntentInProgress = false;
			boolean isConnected = mGoogleApiClient.isConnected();
			boolean isConnecting = mGoogleApiClient.isConnecting();
			ISLog.i(TAG, "Connected = " + isConnected);
			ISLog.i(TAG, "Connecting = " + isConnecting);
			if (resultCode == RESULT_OK) {
				ISLog.i(TAG, "isConnected: " + String.valueOf(mGoogleApiClient.isConnected()));
				ISLog.i(TAG, "isConnecting: " + String.valueOf(mGoogleApiClient.isConnecting()));
				// An OK result reconnects only after the sign-in screen, and fetches the token
				// again only after the consent screen while connected. For example, an OK result
				// for REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES while the client is idle starts
				// nothing here.
				if ((!mGoogleApiClient.isConnected()) && (!mGoogleApiClient.isConnecting())) {
					if (requestCode == REQUEST_CODE_SIGN_IN) {
						ISLog.i(TAG, "Connect");
						mGoogleApiClient.connect();
					}
				} else if (mGoogleApiClient.isConnected() && requestCode == REQUEST_CODE_TOKEN) {
					getToken();
				}
			} else {
				// A cancel ends the flow through processFinish. Other non-OK codes are only
				// logged, and the activity stays open.
				mSignInClicked = false;
				if (resultCode == RESULT_CANCELED) {
					ISLog.i(TAG, "RESULT_CANCELED");
					processFinish();
				} else {
					ISLog.i(TAG, "Error during resolving recoverable error.");
				}
			}
			break;

		default:
			ISLog.i(TAG, "result" + String.valueOf(resultCode));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		ISLog.i(TAG, "onConnected");
		// currentUser is used only for logging, and a null value is handled there.
		Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		ISLog.i(
				TAG,
				"R.string.signed_in_status: "
						+ (currentUser != null ? currentUser.getDisplayName() : "R.string.unknown_person"));
		mSignInClicked = false;
		if (!mIsCheckinPermission) {
			ISLog.i(TAG, "!mIsCheckinPermission");
			getToken();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		ISLog.i(TAG, "onConnectionSuspended");
		ISLog.i(TAG, "Connect");
		// A suspended connection is simply reconnected; onConnected will not refetch the token
		// because mIsCheckinPermission is already set.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		ISLog.i(TAG, "onConnectionFailed");
		if (!mIntentInProgress) {
			ISLog.i(TAG, "!mIntentInProgress");
			mConnectionResult = result;
			ISLog.i(TAG, "result = " + result);
			// The first failure goes through signin, which checks Play Services availability.
			// Failures after that go straight to resolution.
			if (mSignInClicked) {
				resolveSignInError();
			} else {
				signin();
			}
		}
	}

	private void resolveSignInError() {

		ISLog.i(TAG, "resolveSignInError");
		// Without a resolution nothing is started, and the activity waits for another callback.
		if (mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The resolution could not be sent, so the flag is cleared and a fresh connect
				// produces a new outcome.
				mIntentInProgress = false;
				ISLog.i(TAG, "Connect");
				mGoogleApiClient.connect();
				ISLog.i(TAG, "Error sending the resolution Intent, connect() again.");
			}
		}
	}

	private void getToken() {
		ISLog.i(TAG, "getToken");
		mIsCheckinPermission = true;

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				ISLog.i(TAG, "doInBackground");
				String token = null;
				Bundle appActivities = new Bundle();
				// GoogleAuthUtil expects the "oauth2:" prefix followed by space-separated scopes.
				String scopes = "oauth2:https://www.googleapis.com/auth/plus.login "
						+ "https://www.googleapis.com/auth/userinfo.email "
						+ "https://www.googleapis.com/auth/userinfo.profile";
				ISLog.i(TAG, scopes);
				// On Android M and later, without the runtime GET_ACCOUNTS grant no token is
				// requested, so null is returned and onPostExecute ends the flow as a cancel does.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						&& (ContextCompat.checkSelfPermission(BindingMethodGoogle.this,
								Manifest.permission.GET_ACCOUNTS)
								!= PackageManager.PERMISSION_GRANTED)) {
					ISLog.i(TAG, "No GET_ACCOUNTS PERMISSION");
				} else {
					try {
						token = GoogleAuthUtil.getToken(BindingMethodGoogle.this,
								Plus.AccountApi.getAccountName(mGoogleApiClient), scopes, appActivities);
					} catch (IOException e) {
						ISLog.i(TAG, "IO exception");
					} catch (UserRecoverableAuthException e) {
						ISLog.i(TAG, "UserRecoverableAuthException");
						// The consent screen is started under REQUEST_CODE_TOKEN and the token
						// stays null. When the user accepts while the client is connected,
						// onActivityResult calls getToken again.
						mIntentInProgress = true;
						BindingMethodGoogle.this.startActivityForResult(e.getIntent(),
								REQUEST_CODE_TOKEN);
					} catch (GoogleAuthException authEx) {
						ISLog.i(TAG, "GoogleAuthException");
						ISLog.i(TAG, authEx.getMessage());
					} catch (Exception e) {
						// Any other exception is rethrown wrapped in a RuntimeException rather
						// than returning null.
						throw new RuntimeException(e);
					}
				}

				return token;

			}

			@Override
			protected void onPostExecute(String token) {
				ISLog.i(TAG, "onPostExecute");
				ISLog.i(TAG, "Access token retrieved:" + (token != null));
				ISLog.i(TAG, "Type = " + Constants.Type);
				ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
				// onPostExecute runs on the main thread. As in the Facebook flow, a binding type
				// with a UID that CheckValue rejects falls back to a login, with Type switched to
				// "google_login".
				if (token != null) {

					ISLog.i(TAG, "G+ Login Complete, connect to iSGame...");
					Constants.LoginStatus = "Google";
					Http_Platform _task = new Http_Platform(BindingMethodGoogle.this);

					if ("google_binding".equals(Constants.Type) || "cu_google_binding".equals(Constants.Type)) {
						if (CheckValue.checkValue(Constants.UID)) {
							ISLog.i(TAG, "Start Binding");
							_task.setUrl(Constants.API_BINDING_GUEST)
									.addParty3rdParameters(token, Constants.Google_APPID, Constants.UID)
									.execute();
						} else {
							ISLog.i(TAG, "Start Login");
							ISGame.setType(TAG, "google_login");
							_task.setUrl(Constants.API_LOGIN_GOOGLE).addParty3rdParameters(token,
									Constants.Google_APPID).execute();
						}

					} else {
						ISLog.i(TAG, "Start Login");
						ISGame.setType(TAG, "google_login");
						_task.setUrl(Constants.API_LOGIN_GOOGLE).addParty3rdParameters(token,
								Constants.Google_APPID).execute();
					}
				} else {
					ISLog.i(TAG, "check faild");
					// While the consent screen shows, its result fetches the token again.
					if (!mIntentInProgress) {
						processFinish();
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Mirrors the Facebook handler. LoginStatus is set to "Google" before the binding dialog is
	 * dismissed, and a failed dismiss is only logged.
	 */
	@Override
	public void done(JSONObject result) {
		ISLog.i(TAG, "Google done");
		ISLog.i(TAG, "Type = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
		JsonValid valid = new JsonValid(result);
		if (valid.isValid()) {
			if ("google_binding".equals(Constants.Type) || "cu_google_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Binding Success");
				Constants.LoginStatus = "Google";
				try {
					ISLog.i(TAG, "UID = " + Constants.UID);
					Constants.mDialogBinding.dismiss();
				} catch (Exception e) {
					ISLog.i(TAG, "Dismiss BindingDialog");
				}
				Constants.bDialogBinding = false;
				Constants.bDialogBindingSuccess = true;

				// ISGame中繼物件
				BindingMethodCheck.BindingState = true;
				BindingMethodCheck.BindingName = valid.getValue("username");
				BindingMethodCheck.BindingInfo = "綁定Google完成";

				finish();
			} else {
				ISLog.i(TAG, "Login Success");
				Constants.LoginStatus = "Google";
				Constants.mISGameCallback.ISLoginCallback(Constants.LoginCode);
				ISGame.FinishSDK();
				finish();
			}
		} else {
			ISLog.i(TAG, "Google Error");
			// The activity stays open until the error dialog's button is pressed. Type is then
			// cleared, and for "cu_google_binding" the whole SDK also closes.
			AlertDialogErrorMsg alertDialog = new AlertDialogErrorMsg(BindingMethodGoogle.this, this, result);
			alertDialog.initDialog(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					if ("cu_google_binding".equals(Constants.Type)) {
						ISGame.FinishSDK();
					}
					ISGame.setType(TAG, "");
				}
			});
		}
	}

	/**
	 * Shared cancellation handler for a cancelled Play Services dialog, a RESULT_CANCELED activity
	 * result and a null token with no consent screen open. For example, LoginStatus "Fast" with
	 * Type "google_binding" resets Type to "binding", while either "cu_" type closes the SDK.
	 */
	private void processFinish() {
		ISLog.i(TAG, "processFinish");
		ISLog.i(TAG, "TYPE = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
		if ("Fast".equals(Constants.LoginStatus)) {
			if ("google_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "Google Binding Cancel");
				ISLog.i(TAG, "Reset Type to Binding");
				ISGame.setType(TAG, "binding");
			} else if ("cu_google_login".equals(Constants.Type) || "cu_google_binding".equals(Constants.Type)) {
				ISLog.i(TAG, " CU Google Cancel");
				ISGame.FinishSDK();
			} else {
				ISLog.i(TAG, "Type Error");
			}
		} else {
			if ("google_login".equals(Constants.Type)) {
				ISLog.i(TAG, "Google Login Cancel");
				ISLog.i(TAG, "Reset Type to Login");
				ISGame.setType(TAG, "login");

			} else if ("cu_google_login".equals(Constants.Type) || "cu_google_binding".equals(Constants.Type)) {
				ISLog.i(TAG, " CU Google Cancel");
				ISGame.FinishSDK();
			} else if ("".equals(Constants.LoginStatus) && "google_binding".equals(Constants.Type)) {
				ISLog.i(TAG, "DialgBindGuest Nonlogin Google LoginCancel");
				ISLog.i(TAG, "Reset Type to Binding");
				ISGame.setType(TAG, "binding");
			} else {
				ISLog.i(TAG, "Type Error");
			}
		}
		// Every branch ends this activity here.
		finish();
	}

	// ----------------------- ISGame Application methods -----------------------
	@Override
	public void showProgressDialog() {
		ISLog.i(TAG, "showProgressDialog");
		ISLog.i(TAG, "TXT = " + ResourceIDHelper.getString("isg_wait_for_isgame_response"));
		// The last argument makes the dialog indeterminate. The static field keeps only the most
		// recent dialog for dismissProgressDialog.
		mProcessDialog = ProgressDialog.show(BindingMethodGoogle.this, "",
				ResourceIDHelper.getString("isg_wait_for_isgame_response"), true);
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
