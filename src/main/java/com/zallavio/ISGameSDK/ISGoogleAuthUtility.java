/*
 * A no-title Activity that runs one Google sign-in or sign-out and then finishes. For login it
 * first gets the GET_ACCOUNTS runtime permission, then connects a Plus-enabled GoogleApiClient.
 * Connection failures are resolved through Play Services screens. Once connected, an AsyncTask
 * fetches an OAuth access token and hands it to Constants.mGoogleCallback. The connection
 * callbacks, onActivityResult and the token task share the flags mIntentInProgress,
 * mSignInClicked, mIsCheckinPermission and IsLogin, which keep each step from running twice. For
 * logout it revokes access on a separate client and reports success at once.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.adjust.sdk.Adjust;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

public class ISGoogleAuthUtility extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{


    private static final String TAG = "ISGoogleAuthUtility";

    /**
     * Request codes for startActivityForResult. onActivityResult treats all three alike until the
     * RESULT_OK branch.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
    /**
     * Dialog id for showDialog and onCreateDialog. Dialog ids are separate from request codes.
     */
    private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;

    private static final int REQUEST_CODE_TOKEN = 3;

    /**
     * Request code for the runtime permission request. It has the same value 1 as
     * REQUEST_CODE_SIGN_IN without clashing, because permission answers arrive in
     * onRequestPermissionsResult, not onActivityResult.
     */
    private static final int GET_ACCOUNTS = 1;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Set once getToken has started. A later onConnected, for example after onConnectionSuspended
     * reconnects, then does not fetch a second token.
     */
    private boolean mIsCheckinPermission;
    /**
     * True while a resolution or consent screen started for result is showing. It stops
     * onConnectionFailed from starting another screen and stops onStop from tearing the client
     * down.
     */
    private boolean mIntentInProgress;
    /**
     * mSignInClicked marks that sign-in resolution has begun, so further connection failures go
     * straight to resolveSignInError. IsLogin marks that Login built the client that onStop should
     * reset.
     */
    private boolean mSignInClicked, IsLogin = false;

    /**
     * The last failure passed to onConnectionFailed. resolveSignInError reads it, so it must be
     * set before that call.
     */
    private ConnectionResult mConnectionResult;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ISLog.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ISGoogle sets this extra. Any other value, or no value, leaves the Activity open with
        // nothing started.
        String action = getIntent().getStringExtra("action");

        if ("login".equals(action)) {

            checkPermission();

        } else if ("logout".equals(action)) {

            Logout();

        }

    }

    private  void Login() {
        // Create GoogleApiClient instance
        ISLog.i(TAG, "Login");
        IsLogin = true;
        // Each Login builds a new client with this Activity as its callbacks, so onConnected or
        // onConnectionFailed follows connect().
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS).build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();
        ISLog.i(TAG, "Google Init Complete");
    }

    @Override
    protected void onStart() {
        ISLog.i(TAG, "onStart");
        super.onStart();

    }

    @Override
    protected void onStop() {
        ISLog.i(TAG, "onStop");
        // After a login, stopping clears the default account so the next connect does not reuse
        // the chosen one. The flag reset makes this run once per Login. While a screen started
        // for result (sign-in resolution or token consent) covers the Activity, the client is
        // kept for the result.
        if (IsLogin && !mIntentInProgress){
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            }

            IsLogin = false;
            mGoogleApiClient.disconnect();
        }
        super.onStop();

    }

    private void Google_Signin(){
        ISLog.i(TAG, "Google_Signin");

        // Skipped while a connection attempt is running, because its outcome will arrive through
        // onConnected or onConnectionFailed.
        if (!mGoogleApiClient.isConnecting()) {
            int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Without Play Services the dialog from onCreateDialog offers the fix and sign-in stops
            // here; cancelling the dialog reports Login_Cancel.
            if (available != ConnectionResult.SUCCESS) {
                // Google Play Services not available
                showDialog(DIALOG_GET_GOOGLE_PLAY_SERVICES);
                return;
            }

            // From here on, onConnectionFailed resolves errors directly instead of checking Play
            // Services again.
            mSignInClicked = true;

            ISLog.i(TAG, "R.string.signing_in_status");

            resolveSignInError();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ISLog.i(TAG, "onCreateDialog");
        // DIALOG_GET_GOOGLE_PLAY_SERVICES is the only dialog. Its button starts the fix under
        // REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES; a cancel ends the login as a cancelled sign-in does.
        return GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this,
                REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Constants.mGoogleCallback.Login_Cancel();
                        finish();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ISLog.i(TAG, "onActivityResult");
        ISLog.i(TAG, "requestCode =" + requestCode + "resultCode =" +resultCode);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
            case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
            case REQUEST_CODE_TOKEN:
                // Cleared first, so the connect or getToken below, and any new failure, are not
                // blocked as if a screen were still open.
                mIntentInProgress = false;

                // On OK, a sign-in result reconnects to finish sign-in and a token result retries the
                // token once the client is connected. REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES does
                // nothing further.
                if (resultCode == RESULT_OK) {
                    if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                        if (requestCode == REQUEST_CODE_SIGN_IN) {
                            mGoogleApiClient.connect();
                        }
                    } else if (mGoogleApiClient.isConnected() && requestCode == REQUEST_CODE_TOKEN) {
                        getToken();
                    }

                } else {
                    // Any non-OK result resets the sign-in state. Only RESULT_CANCELED reports
                    // Login_Cancel and finishes; other codes just reset the flag.
                    mSignInClicked = false;
                    if (resultCode == RESULT_CANCELED) {
                        ISLog.i(TAG, "使用者取消");
                        Constants.mGoogleCallback.Login_Cancel();
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        ISLog.i(TAG, "onConnected");
        Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if (currentUser != null) {
            currentUser.getDisplayName();
        }

        // Sign-in is complete. A later failure therefore starts over through Google_Signin and its
        // Play Services check.
        mSignInClicked = false;

        // Skips a second token fetch on reconnect. The retry after the consent screen goes through
        // onActivityResult instead.
        if (!mIsCheckinPermission) {
            getToken();
        }

    }
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once. The resulting onConnected does not fetch the token again once
        // mIsCheckinPermission is set.
        ISLog.i(TAG, "onConnectionSuspended");
        // Called when the client is temporarily in a disconnected state.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Called when there was an error connecting the client to the service.
        ISLog.i(TAG, "onConnectionFailed");
        // Failures that arrive while a resolution screen is open are ignored, because that
        // screen's result comes back in onActivityResult.
        if (!mIntentInProgress) {
            mConnectionResult = result;

            // The first failure goes through Google_Signin, which checks Play Services and sets
            // mSignInClicked. Later failures are resolved directly.
            if (mSignInClicked) {
                resolveSignInError();
            } else {
                Google_Signin();
            }

        }
    }

    private void resolveSignInError() {
        ISLog.i(TAG, "resolveSignInError");
        // Only a failure with a resolution starts a screen. The flag is set before starting it, so
        // onStop, which runs as the screen covers this Activity, keeps the client.
        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution cannot be launched, the flag is cleared and the client
                // reconnects, which leads to a new onConnected or onConnectionFailed.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    private void getToken() {
        ISLog.i(TAG, "getToken");
        // Set on the main thread before the task starts, so onConnected cannot queue a second
        // task.
        mIsCheckinPermission = true;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ISLog.i(TAG, "doInBackground");
                String token = null;
                final Bundle appActivities = new Bundle();
                final String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

                // On Android 6.0 and later the token is fetched only if GET_ACCOUNTS is granted.
                // Without it the token stays null and onPostExecute reports Login_Error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Makes sure ISGoogle exists so its static mActivity is set before the
                    // permission check reads it. The Activity argument only matters on first
                    // creation.
                    ISGoogle.getInstance(ISGame.getActivity());
                    if (ContextCompat.checkSelfPermission(ISGoogle.mActivity, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

                        try {

                            // GoogleAuthUtil.getToken blocks on the network, so it runs in
                            // doInBackground. The account name comes from the connected client.
                            token = GoogleAuthUtil.getToken(ISGoogleAuthUtility.this, Plus.AccountApi.getAccountName(mGoogleApiClient), scopes, appActivities);
                        } catch (IOException transientEx) {

                        } catch (UserRecoverableAuthException e) {

                            // Consent is needed. The flag is set before onPostExecute runs, so it
                            // waits instead of reporting an error, and onStop keeps the client
                            // while the consent screen is up. The REQUEST_CODE_TOKEN result then
                            // calls getToken again.
                            mIntentInProgress = true;
                            startActivityForResult(e.getIntent(), REQUEST_CODE_TOKEN);
                        } catch (GoogleAuthException authEx) {

                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }

                } else {

                    try {

                        // The same fetch without the permission check, since runtime permissions
                        // do not exist before Android 6.0.
                        token = GoogleAuthUtil.getToken(ISGoogleAuthUtility.this, Plus.AccountApi.getAccountName(mGoogleApiClient), scopes, appActivities);
                    } catch (IOException transientEx) {

                    } catch (UserRecoverableAuthException e) {

                        mIntentInProgress = true;
                        startActivityForResult(e.getIntent(), REQUEST_CODE_TOKEN);
                    } catch (GoogleAuthException authEx) {

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                ISLog.i(TAG, "onPostExecute");
                // Null covers a missing permission, I/O errors and auth errors. Both branches send
                // exactly one callback and finish, except while the consent screen is open: its
                // result fetches the token again.
                if (token != null) {

                    ISLog.i(TAG, "Google Access Token received");
                    Constants.mGoogleCallback.Login_Success(token);
                    finish();

                } else if (mIntentInProgress) {

                    ISLog.i(TAG, "Wait for consent");

                } else {

                    ISLog.i(TAG, "Token is null");
                    Constants.mGoogleCallback.Login_Error("Token is null");
                    finish();

                }
            }
        };
        // Runs on AsyncTask's default executor. onPostExecute then runs on the main thread.
        task.execute(new Void[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        ISLog.i(TAG, "onRequestPermissionsResult");
        ISLog.i(TAG, "requestCode =" + requestCode +" Request permissions=" +permissions+"  int= "+ grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
               ISLog.i(TAG,"Finish");
               finish();
            } else {

               Login();
           }
        } else {
           Login();
        }
    }


    /**
     * Entry point for the login action. Login runs at once when the permission is held or the OS
     * has no runtime permissions. Otherwise getPermission asks, and onRequestPermissionsResult
     * continues.
     */
    public void checkPermission() {
        ISLog.i(TAG, "checkPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ISLog.i(TAG,"check Permission");
                getPermission();
            } else {
                ISLog.i(TAG,"Start Google Login");
                Login();
            }
        } else {
            ISLog.i(TAG,"Start Google Login");
            Login();
        }
    }

    /**
     * Checks again before requesting, so it also works when called directly. The system dialog's
     * answer arrives in onRequestPermissionsResult with request code GET_ACCOUNTS.
     */
    public void getPermission(){
        ISLog.i(TAG, "get Permission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.GET_ACCOUNTS},GET_ACCOUNTS);
            } else {
                Login();
            }
        } else {
            Login();
        }
    }

    public void Logout() {
        ISLog.i(TAG, "Logout");
        // Logout_Success below is reported at once; revokeAccess runs once the client has
        // connected, and not at all when no account is signed in.
        final GoogleApiClient client = new GoogleApiClient.Builder(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS).build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        // Callbacks are registered before connect() is called, so the first onConnected reaches
        // them.
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                if (client.isConnected()) {
                    // The revoke outcome is only logged, and the client is disconnected either
                    // way.
                    Auth.GoogleSignInApi.revokeAccess(client).setResultCallback(
                            new ResultCallback<com.google.android.gms.common.api.Status>() {
                                @Override
                                public void onResult(com.google.android.gms.common.api.Status status) {
                                    ISLog.i(TAG, "onResult");
                                    if (status.isSuccess()) {
                                        ISLog.i(TAG, "G+ 成功登出");

                                    } else {
                                        ISLog.i(TAG, "G+ 登出失敗");

                                    }
                                    client.disconnect();
                                }
                            }
                    );
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
        // connect() returns at once. The revoke runs later, possibly after this Activity has
        // finished below.
        client.connect();

        Constants.mGoogleCallback.Logout_Success();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards lifecycle events to Adjust so its session tracking counts the time spent in
        // this Activity.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }
}
