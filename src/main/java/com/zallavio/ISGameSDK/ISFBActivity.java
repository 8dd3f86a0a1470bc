/*
 * Bridges a host app to the Facebook SDK one request at a time. The launching intent's "action"
 * and "event" extras choose a logout, a login, or one Graph request or dialog, and the result goes
 * to the static callbacks on Constants before the activity finishes. Without a logout action,
 * control runs from onCreate to CheckUser, which fetches /me in the background. On success it
 * either reports the login token or hands off to StartFBAction; on failure it runs Login, whose
 * success runs CheckUser again. Login, share and game request results arrive through
 * callbackManager, which onActivityResult must feed, while login state and tokens are shared
 * across launches through Constants and static fields.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.adjust.sdk.Adjust;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a game request callback: a successful result starts a ShareAPIToken task with the
 * recipient list, and cancel or error is only logged.
 */
public class ISFBActivity extends Activity implements FacebookCallback<GameRequestDialog.Result> {
    private static final String TAG = "ISFBActivity";

    /**
     * Static, so it outlives any one activity instance; shareLinkRequest replaces it before each
     * share.
     */
    private static ShareLinkContent.Builder builder;
    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> facebookCallback;
    /**
     * Copied from the intent's "action" extra on every onCreate. Later steps compare it with
     * "login" to choose between reporting a login and running an event.
     */
    private static String mAction;
    /**
     * Written by CheckUser's Graph callback on the background thread and read in onPostExecute,
     * which runs after doInBackground returns, so the read always sees the callback's write.
     */
    private boolean CheckFBID;
    /**
     * Static empty bundle created on the first launch; CheckUser passes it as the parameters of
     * its /me request.
     */
    private static Bundle mBundle;
    /**
     * Set from the LoginResult on each successful login in Login.
     */
    private static AccessToken mAccessToken;
    /**
     * Static id taken from the last /me response that CheckUser parsed.
     */
    private static String Now_FB_ID;
    /**
     * Only the auto-select path of sendInvite adds to this list, appending the first id returned.
     * sendStory addresses its request to these ids whenever the list is non-empty.
     */
    private ArrayList<String> friend_id = new ArrayList<>();
    // GetUserInfoList
    private JSONArray userInfoList;
    /**
     * Reset to "" before each parse, so a failed parse leaves "" as the value reported to the
     * host.
     */
    private String getUserInfoListCompleteJSON;
    // GetAuthFriendList
    private String getAuthFriendListCompleteJSON;
    // GetInviteFriendList
    private String getInviteFriendListCompleteJSON;
    /**
     * Recipients used by sendInviteRequest when autoSelect is on and no tokens were passed; it is
     * filled by the background step of sendInvite or sendInviteByToken.
     */
    private ArrayList<String> autoInviteList;

    /**
     * Creates a fresh callbackManager for this instance, then dispatches on the "action" extra.
     * "logout" and "login" are handled directly, and any other value, including no extra at all,
     * goes through CheckUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ISLog.i(TAG, "onCreate");
        // Requests a window with no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        callbackManager = CallbackManager.Factory.create();
        if (mBundle == null) {
            mBundle = new Bundle();
            // builder and mBundle are static and created only on the first launch, so later
            // launches reuse them; shareLinkRequest starts each share on a new builder.
            builder = new ShareLinkContent.Builder();
        }
        // A missing extra yields null, which matches neither string below and so falls through to
        // CheckUser.
        mAction = getIntent().getStringExtra("action");
        if ("logout".equals(mAction)) {
            Logout();
        } else if ("login".equals(mAction)) {
            Login();
        } else {
            CheckUser();
        }
    }

    /**
     * Decides whether the current session can be used as is. It runs a blocking /me request on a
     * background thread, then on the main thread reports the login, runs the requested event, or
     * starts an interactive login. Because executeAndWait runs the callback before doInBackground
     * returns, CheckFBID and Now_FB_ID are set before onPostExecute reads them.
     */
    private void CheckUser() {
        ISLog.i(TAG, "CheckUser");
        // Starts false so that any failure in the request or parse leads to Login.
        CheckFBID = false;
        userInfoList = new JSONArray();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ISLog.i(TAG, "doInBackground");
                Bundle params = new Bundle();
                params.putString("fields", "id,name,picture,first_name,last_name,gender,locale,link,updated_time");
                new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me",
                    mBundle,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            ISLog.i(TAG, "onCompleted  ");
                            ISLog.i(TAG, "JSONObject = " + response.toString());
                            getUserInfoListCompleteJSON = "";
                            try {
                                ISLog.i(TAG, "put UserInfoList");
                                // Puts the response object in slot 0, replacing whatever the array
                                // held there.
                                userInfoList.put(0, response.getJSONObject());
                                ISLog.i(TAG, "getUserInfoListCompleteJSON");
                                getUserInfoListCompleteJSON = userInfoList.toString();
                                // Reads the id back from slot 0. A response without an object or
                                // without "id" ends up in one of the catch blocks, which leaves
                                // CheckFBID false.
                                Now_FB_ID = userInfoList.getJSONObject(0).get("id").toString();
                                ISLog.i(TAG, "Now_FB_ID = " + Now_FB_ID);
                                // A parsed /me response is not enough on its own: the process-wide
                                // FB_Login flag must also be set, for example by an earlier login
                                // success, before the session counts as usable.
                                if (Constants.FB_Login) {
                                    CheckFBID = true;
                                } else {
                                    CheckFBID = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                ).executeAndWait();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ISLog.i(TAG, "onPostExecute");
                // Three outcomes. With CheckFBID true and action "login", the token is reported
                // and the activity finishes. With CheckFBID true and any other action, the event
                // runs. With CheckFBID false, an interactive login starts.
                if (CheckFBID) {
                    if ("login".equals(mAction)) {
                        // Reads the token that Login's onSuccess saved in
                        // Constants.FB_AccessToken.
                        Constants.mFBLoginCallback.onSuccess(Constants.FB_AccessToken.getToken());
                        finish();
                    } else {
                        StartFBAction();
                    }
                } else {
                    Login();
                }
            }
        }.execute();
    }

    /**
     * Every login, share and game request callback in this class is registered on callbackManager,
     * and none of them fires unless the result is forwarded here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ISLog.i(TAG, "onActivityResult");
        ISLog.i(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers a login callback on callbackManager, then starts the SDK login flow. The
     * permission set depends on the "event" extra. Success marks the process as logged in and
     * checks the user again, so a completed login reaches the same reporting or event path as an
     * existing session.
     */
    private void Login() {
        ISLog.i(TAG, "Login");
        ISLog.i(TAG, "FB Login = " + Constants.FB_Login);
        ISLog.i(TAG, "Start FB Login");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ISLog.i(TAG, "Login onSuccess");
                // Set before CheckUser runs so that its gate on Constants.FB_Login passes once /me
                // succeeds.
                Constants.FB_Login = true;
                // CheckUser only starts an AsyncTask, and its onPostExecute runs on the main
                // thread after this method returns, so the two token assignments below are done
                // before that onPostExecute reads Constants.FB_AccessToken.
                CheckUser();
                mAccessToken = loginResult.getAccessToken();
                Constants.FB_AccessToken = loginResult.getAccessToken();
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "Login onCancel");
                // Only a launch with action "login" reports a cancel to the host; for event
                // launches a cancel just logs and finishes.
                if ("login".equals(mAction)) {
                    Constants.mFBLoginCallback.onCancel();
                } else {
                    ISLog.i(TAG, "Login Cancel");
                }
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                ISLog.i(TAG, "Login onError");
                // Errors go to the login callback whatever the action.
                Constants.mFBLoginCallback.onError(exception.getMessage());
                finish();
            }
        });
        ISLog.i(TAG, "Get Permission");
        String event = getIntent().getStringExtra("event");
        // A link share asks for the publish_actions permission at login time; every other event
        // asks for the read set of public_profile, user_friends and email.
        if ("shareLink".equals(event)) {
            ISLog.i(TAG, "Get Publis Permission");
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add("publish_actions");
            LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
        } else {
            ISLog.i(TAG, "Get Read  Permission");
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
        }
    }

    /**
     * Runs the handler named by the "event" extra, and unknown names just finish the activity. The
     * extra must be present here, since a Java switch on a null String throws
     * NullPointerException.
     */
    private void StartFBAction() {
        ISLog.i(TAG, "StartFBAction");
        String event = getIntent().getStringExtra("event");
        switch (event) {
            case "getUserInfoList":
                getUserInfoList();
                break;
            case "getAuthFriendList":
                getAuthFriendList();
                break;
            case "getInviteFriendList":
                getInviteFriendList();
                break;
            case "sendInvite":
                sendInvite();
                break;
            case "sendInviteByToken":
                sendInviteByToken();
                break;
            case "sendStory":
                sendStory();
                break;
            case "shareLink":
                shareLink();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Clears the logged-in flag first, so a later CheckUser in this process falls through to Login
     * even if /me still answers.
     */
    private void Logout() {
        ISLog.i(TAG, "Logout");
        Constants.FB_Login = false;
        try {
            LoginManager.getInstance().logOut();
            // The host gets onSuccess once logOut returns normally, or onError with the exception
            // message if anything in the try throws.
            Constants.mFBLogoutCallback.onSuccess();
        } catch (Exception exception) {
            Constants.mFBLogoutCallback.onError(exception.getMessage());
        } finally {
            finish();
        }
        // finish() only schedules the end of the activity, so this reset of the default audience
        // still runs after it.
        LoginManager.getInstance().setDefaultAudience(DefaultAudience.NONE);
    }

    /**
     * Logs in with the read permission set and, on success, runs the requested event through
     * StartFBAction; a cancel or error goes to the share callback and ends the activity.
     */
    private void ShareLogin() {
        ISLog.i(TAG, "ShareLogin");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ISLog.i(TAG, "onSuccess");
                Constants.FB_Login = true;
                StartFBAction();
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "onCancel");
                Constants.mFBShareCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                ISLog.i(TAG, "onError");
                Constants.mFBShareCallback.onError(exception.getMessage());
                finish();
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
    }

    /**
     * Fetches the listed profile fields for the current user and reports them to the host as a
     * one-element JSON array string. For example, a response {"id":"7","name":"A"} is reported as
     * [{"id":"7","name":"A"}]. A failed request or parse is reported as "".
     */
    private void getUserInfoList() {
        ISLog.i(TAG, "getUserInfoList");
        userInfoList = new JSONArray();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ISLog.i(TAG, "doInBackground");
                Bundle params = new Bundle();
                params.putString("fields", "id,name,picture,first_name,last_name,gender,locale,link,updated_time");
                new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            ISLog.i(TAG, "onCompleted  ");
                            ISLog.i(TAG, "JSONObject = " + response.toString());
                            getUserInfoListCompleteJSON = "";
                            try {
                                // Slot 0 of the array replaced in the enclosing method receives
                                // the whole response object, so the reported array always has a
                                // single element.
                                userInfoList.put(0, response.getJSONObject());
                                getUserInfoListCompleteJSON = userInfoList.toString();
                                JSONObject RespData = userInfoList.getJSONObject(0);
                                ISLog.i(TAG, "FB_userID = " + RespData.get("id"));
                            } catch (JSONException e) {
                                // Logs the raw body because the parsed object may be missing when
                                // the response is an error.
                                ISLog.i(TAG, response.getRawResponse());
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                ).executeAndWait();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ISLog.i(TAG, "onPostExecute");
                // Called on the main thread whether or not the request succeeded; an empty string
                // is what marks a failure.
                Constants.mFBShareCallback.getUserInfoListComplete(getUserInfoListCompleteJSON);
                finish();
            }
        }.execute();
    }

    /**
     * Fetches the user's friends with id, name and picture, and reduces each entry to {id, name,
     * pictureUrl}. The list is reported as a JSON array string, or "" if any entry fails to parse.
     */
    private void getAuthFriendList() {
        ISLog.i(TAG, "getAuthFriendList");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ISLog.i(TAG, "doInBackground");
                Bundle params = new Bundle();
                params.putString("fields", "id,name,picture");
                // getLongExtra defaults to 0. checkValue rejects 0 and the next test rejects
                // negatives, so limit 50 sends "50", while a missing extra or -5 sends "1000".
                Long limit = getIntent().getLongExtra("limit", 0);
                if (checkValue(limit) && (limit > 0)) {
                    params.putString("limit", limit.toString());
                } else {
                    params.putString("limit", "1000");
                }
                new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            ISLog.i(TAG, "onCompleted  ");
                            ISLog.i(TAG, "JSONObject = " + response.toString());
                            getAuthFriendListCompleteJSON = "";
                            try {
                                // The friend entries are expected under "data"; an error response
                                // has no object, which ends in the NullPointerException catch.
                                JSONArray originData = response.getJSONObject().getJSONArray("data");
                                JSONArray returnData = new JSONArray();
                                int originDataLength = originData.length();
                                for (int i = 0; i < originDataLength; i++) {
                                    JSONObject userData = new JSONObject();
                                    userData.put("id", originData.getJSONObject(i).getString("id"));
                                    userData.put("name", originData.getJSONObject(i).getString("name"));
                                    // Takes the image address from the nested picture.data.url. If
                                    // any entry lacks a field, the whole loop aborts and the
                                    // result stays "".
                                    userData.put("pictureUrl", originData.getJSONObject(i).getJSONObject("picture").getJSONObject("data").getString("url"));
                                    // Index i keeps the output in the same order as the response
                                    // entries.
                                    returnData.put(i, userData);
                                }
                                getAuthFriendListCompleteJSON = returnData.toString();
                            } catch (JSONException e) {
                                ISLog.i(TAG, response.getRawResponse());
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                ).executeAndWait();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ISLog.i(TAG, "onPostExecute");
                Constants.mFBShareCallback.getAuthFriendListComplete(getAuthFriendListCompleteJSON);
                finish();
            }
        }.execute();
    }

    /**
     * Lists friends who can be invited, using the same limit rule as getAuthFriendList plus an
     * optional "excluded_ids" filter. The list goes to the host as a JSON array of {id, name,
     * pictureUrl}, or "" on failure.
     */
    private void getInviteFriendList() {
        ISLog.i(TAG, "getInviteFriendList");
        GameRequestDialog gameRequestDialog = new GameRequestDialog(this);
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                ISLog.i(TAG, "onSuccess");
                Constants.FB_Login = true;
                Constants.mFBShareCallback.getInviteFriendListComplete(result.getRequestRecipients().toString());
                finish();
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "onCancel");
                Constants.mFBShareCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                ISLog.i(TAG, "onError : " + exception.toString());
                Constants.mFBShareCallback.onError(exception.getMessage());
                finish();
            }
        });
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ISLog.i(TAG, "doInBackground");
                Bundle params = new Bundle();
                params.putString("fields", "id,name,picture");
                Long limit = getIntent().getLongExtra("limit", 0);
                if (checkValue(limit) && (limit > 0)) {
                    params.putString("limit", limit.toString());
                } else {
                    params.putString("limit", "1000");
                }
                // excluded_ids is passed through unchanged, and only when it is a non-empty
                // string.
                String excluded_ids = getIntent().getStringExtra("excluded_ids");
                if (checkValue(excluded_ids)) {
                    params.putString("excluded_ids", excluded_ids);
                }
                ISLog.i(TAG, "Start GraphRequest");
                new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/invitable_friends",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            ISLog.i(TAG, "onCompleted  ");
                            ISLog.i(TAG, "JSONObject = " + response.toString());
                            getInviteFriendListCompleteJSON = "";
                            try {
                                JSONArray originData = response.getJSONObject().getJSONArray("data");
                                JSONArray returnData = new JSONArray();
                                int originDataLength = originData.length();
                                for (int i = 0; i < originDataLength; i++) {
                                    JSONObject userData = new JSONObject();
                                    userData.put("id", originData.getJSONObject(i).getString("id"));
                                    userData.put("name", originData.getJSONObject(i).getString("name"));
                                    userData.put("pictureUrl", originData.getJSONObject(i).getJSONObject("picture").getJSONObject("data").getString("url"));
                                    returnData.put(i, userData);
                                }
                                getInviteFriendListCompleteJSON = returnData.toString();
                                ISLog.i(TAG, "Start GraphRequest Finish");
                            } catch (JSONException e) {
                                ISLog.i(TAG, response.getRawResponse());
                                e.printStackTrace();
                                ISLog.i(TAG, "Start GraphRequest JSONException");
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                ISLog.i(TAG, "Start GraphRequest NullPointerException");
                            }
                        }
                    }
                ).executeAndWait();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ISLog.i(TAG, "onPostExecute");
                // Runs on the main thread after the blocking request, with "" when the list could
                // not be built.
                Constants.mFBShareCallback.getInviteFriendListComplete(getInviteFriendListCompleteJSON);
                finish();
            }
        }.execute();
    }

    /**
     * Sends a game request invite. Recipients are fetched first only when autoSelect is on and no
     * invitable_tokens were passed. For example, tokens absent and autoSelect true fetch up to
     * "limit" invitable friend ids, while tokens ["x"] or autoSelect false go straight to the
     * dialog.
     */
    private void sendInvite() {
        ISLog.i(TAG, "sendInvite");
        final ArrayList<String> invitable_tokens = getIntent().getStringArrayListExtra("invitable_tokens");
        final Boolean autoSelect = getIntent().getBooleanExtra("autoSelect", false);
        if ((checkValue(invitable_tokens) && (invitable_tokens.size() > 0)) || !autoSelect) {
            sendInviteRequest();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    ISLog.i(TAG, "doInBackground");
                    Bundle params = new Bundle();
                    params.putString("fields", "id");
                    // The default is 20 and any value of 0 or less becomes 20, so -3 sends "20".
                    Long limit = getIntent().getLongExtra("limit", 20);
                    if (limit <= 0) {
                        limit = 20L;
                    }
                    params.putString("limit", limit.toString());
                    new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/invitable_friends",
                        params,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                ISLog.i(TAG, "onCompleted  ");
                                ISLog.i(TAG, "JSONObject = " + response.toString());
                                // A new list on each response, so ids from an earlier fetch never
                                // carry over.
                                autoInviteList = new ArrayList<>();
                                try {
                                    JSONArray originData = response.getJSONObject().getJSONArray("data");
                                    int originDataLength = originData.length();
                                    for (int i = 0; i < originDataLength; i++) {
                                        // Keeps the ids in response order; they become the
                                        // dialog's recipients when autoSelect is on.
                                        autoInviteList.add(i, originData.getJSONObject(i).getString("id"));
                                    }
                                    // The first entry's id is also appended to friend_id. With an
                                    // empty "data" array, get(0) throws a JSONException, which
                                    // leaves autoInviteList empty and friend_id unchanged.
                                    JSONObject tmp = (JSONObject) originData.get(0);
                                    friend_id.add(tmp.getString("id"));
                                } catch (JSONException e) {
                                    ISLog.i(TAG, response.getRawResponse());
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    ).executeAndWait();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    ISLog.i(TAG, "onPostExecute");
                    // The dialog opens even if the fetch failed, and then it carries whatever
                    // recipients autoInviteList holds.
                    sendInviteRequest();
                }
            }.execute();
        }
    }

    /**
     * Follows the same branch rule as sendInvite. In the auto-select case the Graph response is
     * only logged, and the recipients are taken from ISFB.InviteList after the request completes.
     */
    private void sendInviteByToken() {
        ISLog.i(TAG, "sendInviteByToken");
        final ArrayList<String> invitable_tokens = getIntent().getStringArrayListExtra("invitable_tokens");
        final Boolean autoSelect = getIntent().getBooleanExtra("autoSelect", false);
        if ((checkValue(invitable_tokens) && (invitable_tokens.size() > 0)) || !autoSelect) {
            sendInviteRequest();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    ISLog.i(TAG, "doInBackground");
                    Bundle params = new Bundle();
                    params.putString("fields", "id");

                    Long limit = getIntent().getLongExtra("limit", 20);
                    if (limit <= 0) {
                        limit = 20L;
                    }
                    params.putString("limit", limit.toString());
                    new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/invitable_friends",
                        params,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                ISLog.i(TAG, "onCompleted  ");
                                ISLog.i(TAG, "JSONObject = " + response.toString());
                                autoInviteList = ISFB.InviteList;
                            }
                        }
                    ).executeAndWait();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    ISLog.i(TAG, "onPostExecute");
                    sendInviteRequest();
                }
            }.execute();
        }
    }

    /**
     * Builds and shows a game request dialog whose result goes to the host through the share
     * callback. Recipients are chosen in order: non-empty invitable_tokens first, then
     * autoInviteList if autoSelect is on, otherwise none, so the user picks them in the dialog.
     */
    private void sendInviteRequest() {
        ISLog.i(TAG, "sendInviteRequest");
        GameRequestDialog gameRequestDialog = new GameRequestDialog(this);
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                ISLog.i(TAG, "onSuccess");
                Constants.FB_Login = true;
                // Recipients are reported as the list's toString form, for example "[a, b]".
                Constants.mFBShareCallback.sendInviteComplete(result.getRequestRecipients().toString());
                finish();
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "onCancel");
                Constants.mFBShareCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                ISLog.i(TAG, "onError : " + exception.toString());
                Constants.mFBShareCallback.onError(exception.getMessage());
                finish();
            }
        });
        String message = getIntent().getStringExtra("message");
        ArrayList<String> invitable_tokens = getIntent().getStringArrayListExtra("invitable_tokens");
        Boolean autoSelect = getIntent().getBooleanExtra("autoSelect", false);
        GameRequestContent content;
        if (checkValue(invitable_tokens) && (invitable_tokens.size() > 0)) {
            content = new GameRequestContent.Builder().setMessage(message).setRecipients(invitable_tokens).build();
        } else if (autoSelect) {
            content = new GameRequestContent.Builder().setMessage(message).setRecipients(autoInviteList).build();
        } else {
            content = new GameRequestContent.Builder().setMessage(message).build();
        }
        // If the dialog cannot be shown, the host receives an error and the activity ends, so no
        // launch is left open without a result.
        if (GameRequestDialog.canShow()) {
            gameRequestDialog.show(content);
        } else {
            Constants.mFBShareCallback.onError("GameRequestDialog can not show.");
            finish();
        }
    }

    /**
     * Shows a game request of type ASKFOR or SEND tied to the "objectId" extra, with its result
     * going to the host through sendStoryComplete, onCancel or onError. It is addressed to
     * friend_id when that list is non-empty, and to recipients picked in the dialog otherwise.
     */
    private void sendStory() {
        ISLog.i(TAG, "sendStory");
        GameRequestDialog gameRequestDialog = new GameRequestDialog(this);
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                ISLog.i(TAG, "onSuccess");
                Constants.FB_Login = true;
                Constants.mFBShareCallback.sendStoryComplete(result.getRequestRecipients().toString());
                finish();
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "onCancel");
                Constants.mFBShareCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                ISLog.i(TAG, "onError");
                Constants.mFBShareCallback.onError(exception.getMessage());
                finish();
            }
        });
        String message = getIntent().getStringExtra("message");
        String objectId = getIntent().getStringExtra("objectId");
        GameRequestContent.ActionType actionType;
        // "askfor" maps to ASKFOR, and "send" or any other value maps to SEND. The extra must be
        // non-null because a switch on a null String throws.
        switch (getIntent().getStringExtra("actionType")) {
            case "askfor":
                actionType = GameRequestContent.ActionType.ASKFOR;
                break;
            case "send":
            default:
                actionType = GameRequestContent.ActionType.SEND;
                break;
        }
        GameRequestContent content;
        if (checkValue(friend_id) && (friend_id.size() > 0)) {
            content = new GameRequestContent.Builder()
                .setMessage(message)
                .setRecipients(friend_id)
                .setActionType(actionType)
                .setObjectId(objectId)
                .build();
        } else {
            content = new GameRequestContent.Builder()
                .setMessage(message)
                .setActionType(actionType)
                .setObjectId(objectId)
                .build();
        }
        if (GameRequestDialog.canShow()) {
            gameRequestDialog.show(content);
        } else {
            Constants.mFBShareCallback.onError("GameRequestDialog can not show.");
            finish();
        }
    }

    /**
     * Returns false for null, for an empty String and for a Long equal to 0, and true for
     * everything else. So checkValue(5L) and checkValue(new ArrayList<>()) are true while
     * checkValue("") and checkValue(0L) are false, which is why list callers also check size().
     */
    private boolean checkValue(Object checkValue) {
        return checkValue != null && (!(checkValue instanceof String) || !checkValue.equals("")) && (!(checkValue instanceof Long) || !checkValue.equals(Long.valueOf(0)));
    }

    /**
     * Checks whether the current token already has publish_actions. If not, it logs in asking for
     * that permission before sharing. It needs a current access token, which the CheckUser path
     * only passes after a successful /me request.
     */
    private void shareLink() {
        ISLog.i(TAG, "shareLink");
        ISLog.i(TAG, "Start Check Permissions");
        if (!AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
            ISLog.i(TAG, "No Permissions");
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add("publish_actions");
            ShareLoginWithPublishPermissions(permissions);
        } else {
            ISLog.i(TAG, "Have Permissions");
            shareLinkRequest();
        }
    }

    /**
     * Asks for the given publish permissions and, once granted, runs the link share. Success
     * continues only when the "event" extra is still "shareLink"; any other event just finishes.
     */
    private void ShareLoginWithPublishPermissions(ArrayList<String> permissions) {
        ISLog.i(TAG, "ShareLoginWithPublishPermissions");
        ISLog.i(TAG, "Start FB Login And Share");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ISLog.i(TAG, "onSuccess");
                Constants.FB_Login = true;
                String event = getIntent().getStringExtra("event");
                switch (event) {
                    case "shareLink":
                        shareLinkRequest();
                        break;
                    default:
                        finish();
                        break;
                }
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "onCancel");
                Constants.mFBShareCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                ISLog.i(TAG, "onError");
                Constants.mFBShareCallback.onError(error.getMessage());
                finish();
            }
        });
        ISLog.i(TAG, "Start get Permission Publish");
        LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
    }

    /**
     * Builds link content from the intent extras and shares it, either directly or through the
     * share dialog, with one callback used for both. The "link" extra must be present, as
     * Uri.parse does not accept null.
     */
    private void shareLinkRequest() {
        ISLog.i(TAG, "shareLinkRequest");
        String link = getIntent().getStringExtra("link");
        String title = getIntent().getStringExtra("title");
        String picUrl = getIntent().getStringExtra("picUrl");
        String message = getIntent().getStringExtra("message");
        Boolean autoSharing = getIntent().getBooleanExtra("autoSharing", false);
        builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(link));
        // Title, picture and description are set only when present; an absent extra leaves the
        // field unset, not the value of an earlier share.
        if (checkValue(title)) {
            builder.setContentTitle(title);
        }
        if (checkValue(picUrl)) {
            builder.setImageUrl(Uri.parse(picUrl));
        }
        if (checkValue(message)) {
            builder.setContentDescription(message);
        }
        ShareLinkContent linkContent = builder.build();
        // Kept in a field and used by whichever share path runs below; each outcome reports to the
        // host and finishes.
        facebookCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                ISLog.i(TAG, "onSuccess");
                Constants.FB_Login = true;
                Constants.mFBShareCallback.shareLinkComplete();
                finish();
            }

            @Override
            public void onCancel() {
                ISLog.i(TAG, "onCancel");
                Constants.mFBShareCallback.onCancel();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                ISLog.i(TAG, "onError");
                Constants.mFBShareCallback.onError(error.getMessage());
                finish();
            }
        };
        // autoSharing posts the content through ShareApi without showing any UI; otherwise the
        // share dialog is used if the device can show it.
        if (autoSharing) {
            ISLog.i(TAG, "autoSharing");
            ISLog.i(TAG, "ShareApi = " + ShareApi.class.toString());
            ShareApi.share(linkContent, facebookCallback);
        } else {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ISLog.i(TAG, "canShow");
                ShareDialog shareDialog = new ShareDialog(this);
                ISLog.i(TAG, "callbackManager = " + callbackManager.toString());
                ISLog.i(TAG, "facebookCallback = " + facebookCallback.toString());
                ISLog.i(TAG, "linkContent = " + linkContent.getContentDescription());
                ISLog.i(TAG, "linkContent = " + linkContent.getContentTitle());
                ISLog.i(TAG, "linkContent = " + linkContent.getImageUrl());
                // The callback must be registered on callbackManager before the dialog opens, so
                // that the result forwarded by onActivityResult reaches it.
                shareDialog.registerCallback(callbackManager, facebookCallback);
                shareDialog.show(linkContent);
            } else {
                ISLog.i(TAG, "ShareDialog can not show.");
                // Reported as an error so the host still gets a result when no share dialog is
                // available.
                Constants.mFBShareCallback.onError("ShareDialog can not show.");
                finish();
            }
        }
    }


    /**
     * Forwards the recipient list in its toString form, together with Constants.GAME_UID and "0",
     * to a new ShareAPIToken task.
     */
    @Override
    public void onSuccess(GameRequestDialog.Result result) {
        ISLog.i(TAG, "FB onSuccess");

        new ShareAPIToken(result.getRequestRecipients().toString(), Constants.GAME_UID, "0").execute();

    }

    @Override
    public void onCancel() {
        ISLog.i(TAG, "FB onCancel");

    }

    @Override
    public void onError(FacebookException e) {
        ISLog.i(TAG, "FB onError : " + e);

    }

    /**
     * Forwards the resume to Adjust so its session tracking follows this activity coming to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    /**
     * Forwards the pause to Adjust, matching the onResume call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }
}
