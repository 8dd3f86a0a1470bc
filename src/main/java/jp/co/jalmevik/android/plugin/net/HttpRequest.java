/*
 * Performs HTTP requests for the plugin and reports outcomes to the UI through a Handler as
 * integer message codes. The constructor builds a URL-encoded user agent in a static field, which
 * the two asynchronous methods attach to their requests. post runs synchronously and returns the
 * body, while postForLogin and getForUuid run on AsyncTask threads and signal results through
 * sendMessageToHandler. All instances share one static cookie store: post and postForLogin replace
 * it with the client's cookies, and getForUuid either saves it or sends it once and clears it.
 * After a successful exchange post and postForLogin copy a cookie for AppValues.DOMAIN into the
 * WebView CookieManager.
 */
package jp.co.jalmevik.android.plugin.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.common.OAuth;
import jp.co.jalmevik.android.plugin.common.RewardIdManager;
import jp.co.jalmevik.android.plugin.common.TimeUtil;
import jp.co.jalmevik.android.plugin.common.UserID;
import jp.co.jalmevik.android.plugin.login.LoginManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP通信クラス
 */
public class HttpRequest {

    /**
     * Used to build the user agent, to write the key file and to store the values decoded by
     * analysisPublicationResponse.
     */
    private Context mContext;
    /**
     * Receives every result message; it must be non-null, since sendMessageToHandler calls it
     * without a check.
     */
    private Handler mHandler;
    // ユーザーエージェント
    private static String USER_AGENT;
    // クッキー
    private static CookieStore mCookieStore = null;
    // タイムアウト値(ms)
    private static final int HttpTimeout = 24000;

    /**
     * コンストラクタ
     * @param context アプリのコンテクスト
     * @param handler 通信結果通知用ハンドラ
     */
    public HttpRequest(Context context, Handler handler) {

        mContext = context;
        mHandler = handler;
        // CookieSyncManager.getInstance() throws IllegalStateException unless createInstance ran
        // first, so every instance creates it before post or postForLogin can sync.
        CookieSyncManager.createInstance(context);

        // Stays "0" when the package named by AppValues.PACKAGE_NAME is not found; the catch sets
        // the same value again.
        String verName = "0";
        // 端末情報からバージョン情報を取得
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(AppValues.PACKAGE_NAME, PackageManager.GET_META_DATA);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException
            verName = "0";
        }

        // ユーザーエージェント生成
        int strId = context.getResources().getIdentifier("app_name", "string",
                context.getPackageName());
        // getIdentifier returns 0 when no app_name string exists, and getString(0) then throws
        // Resources.NotFoundException out of the constructor.
        String appName = context.getString(strId);

        // For app name App, version 1.2 and Android 9 this builds App/1.2 (Linux; U; Android 9).
        StringBuilder sb = new StringBuilder();
        sb.append(appName).append("/")
        .append(verName)
        .append(" (Linux; U; Android ")
        .append(Build.VERSION.RELEASE)
        .append(")");
        USER_AGENT = sb.toString();

        try {
            // Encodes the whole string, turning the example into
            // App%2F1.2+%28Linux%3B+U%3B+Android+9%29; if encoding throws, the unencoded value set
            // above stays. The field is static, so the newest instance's value is used by all.
            USER_AGENT = URLEncoder.encode(USER_AGENT, "UTF-8");
        } catch (Exception e) {
        }
    }

    /**
     * POST通信
     * @param url URL
     * @param parameter パラメータ
     * @return レスポンス文字列(失敗時はnull)
     */
    public String post(String url, String parameter) {
        // Returns null on any failure, including a non-200 status, which is turned into an
        // exception so that one catch handles every error path; httpPostAsync treats that null as
        // failure.
        String result = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            CookieManager cookieManager = CookieManager.getInstance();
            
            // The parameter string is sent whole as the body, not chunked, so the caller must pass
            // it already form-encoded.
            StringEntity entity = new StringEntity(parameter);
            entity.setChunked(false);
            entity.setContentType("application/x-www-form-urlencoded");
            httpPost.setEntity(entity);
            // Sends the cookies saved by earlier requests of any instance, since mCookieStore is
            // static.
            httpClient.setCookieStore(mCookieStore);

            // If building the Authorization value throws, the request is never sent and null is
            // returned.
            String auth = OAuth.oAuthorizationHeader(url);
            httpPost.setHeader("Authorization", auth);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int status = httpResponse.getStatusLine().getStatusCode();

            // HTTPレスポンス取得
            if (status == HttpStatus.SC_OK) {
                // Only a 200 replaces the shared store, so a failed request leaves the earlier
                // cookies in place.
                mCookieStore = httpClient.getCookieStore();
                List<Cookie> cookies = mCookieStore.getCookies();
                
                // Cookieセット
                for (Cookie cookie : cookies) {
                    // Only the first cookie whose domain equals AppValues.DOMAIN is copied into
                    // the WebView store and synced; the break skips any later ones.
                    if (AppValues.DOMAIN.equals(cookie.getDomain())) {
                        cookieManager.setCookie(AppValues.DOMAIN, cookie.getName() + "=" + cookie.getValue());
                        CookieSyncManager.getInstance().sync();
                        break;
                    }
                }

                // UTF-8 is used only when the response declares no charset of its own.
                result = EntityUtils.toString( httpResponse.getEntity(), "UTF-8");
            } else {
                LogUtil.d(this, "HttpStatus Not OK");
                throw new Exception("HttpStatus Not OK");
            }
        } catch (Exception e) {
            result = null;
            LogUtil.d(this, "post Exception : " + e.toString());
        }

        return result;
    }
    
    /**
     * POST通信(ログイン用)
     * @param url URL
     */
    public void postForLogin(final String url)throws Exception {

        // onPreExecute builds the request on the thread that calls execute, doInBackground sends
        // it, and onPostExecute copies cookies and reports message 6 with the PHPSESSID value or
        // message 7. execute must be called from the main thread, as AsyncTask requires.
        new AsyncTask<Void, Void, Void>() {

            DefaultHttpClient client;
            HttpPost method;
            int status;

            @Override
            protected void onPreExecute() {
                LogUtil.d(this,"postForLogin onPreExecute");
                method = new HttpPost(url);
                client = new DefaultHttpClient();

                try {
                    // A failure here is only logged; the request still goes out without an
                    // Authorization header.
                    String auth = OAuth.oAuthorizationHeader(url);
                    method.setHeader("Authorization", auth);
                } catch (Exception e) {
                    LogUtil.d(this, "getForLogin onPreExecute  Exception: " + e.getMessage());
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                LogUtil.d(this,"getForLogin doInBackground");
                try {
                    // Unlike post, this request carries the static user agent.
                    client.getParams().setParameter("http.useragent", USER_AGENT);
                    LogUtil.d(this,"get : USER_AGENT = " + USER_AGENT);

                    // POST通信
                    HttpResponse response = client.execute(method);

                    // ステータスコード取得
                    status = response.getStatusLine().getStatusCode();
                    LogUtil.d(this, "get : status = " + status);
                } catch (Exception e) {
                    // status stays 0, so onPostExecute does not report the failure (7) again.
                    LogUtil.d(this,"get doInBackground Exception : " + e.getMessage());
                    sendMessageToHandler(7);
                } finally {
                    // The connection manager is shut down after both success and failure.
                    client.getConnectionManager().shutdown();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unUsed) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Runs even after a failed request, so the shared cookie store is replaced by
                // whatever this client held.
                mCookieStore = client.getCookieStore();
                List<Cookie> cookies = mCookieStore.getCookies();
                String sessionVal = "";

                // Cookieセット
                for (Cookie cookie : cookies) {
                    if (AppValues.DOMAIN.equals(cookie.getDomain())) {
                        LogUtil.d(this,"HttpRequest onPostExecute " + cookie.getName() + "=" + cookie.getValue());
                        // Because of the break below, sessionVal is filled only when PHPSESSID is
                        // the first cookie for AppValues.DOMAIN; otherwise message 6 carries an
                        // empty string.
                        if(cookie.getName().equals("PHPSESSID")){
                            sessionVal = cookie.getValue();
                        }
                        cookieManager.setCookie(AppValues.DOMAIN, cookie.getName() + "=" + cookie.getValue());
                        CookieSyncManager.getInstance().sync();
                        break;
                    }
                }

                // 通信結果
                if (status != HttpStatus.SC_OK && status != 0) {
                    // Example: status 404 sends 7, status 200 sends 6 with sessionVal, and status
                    // 0 sends nothing here because doInBackground already sent 7.
                    sendMessageToHandler(7);
                } else if (status == HttpStatus.SC_OK) {
                    sendMessageToHandler(6, sessionVal);
                }
            }
        }.execute();
    }

    /**
     * GET通信(UUID取得用)
     * @param url URL
     * @param saveCookieStroe Cookie保存
     */
    public void getForUuid(final String url, final boolean saveCookieStroe)
        throws Exception {

        // With saveCookieStroe true it saves the cookies and public key and sends 1, or 2 on a
        // non-200 or failed parse; with false it sends 3, 4 or 5 from analysisPublicationResponse,
        // or 4 on a non-200. Any exception sends 2 in both modes, and messages are posted from the
        // background thread to the Handler's own thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // 処理なし
            }

            @Override
            protected Void doInBackground(Void... params) {
                
                LogUtil.d(this,"get : url = " + url);

                try {
                    HttpGet method = new HttpGet(url);
                    DefaultHttpClient client = new DefaultHttpClient();
                    client.getParams().setParameter("http.useragent", USER_AGENT);
                    LogUtil.d(this,"get : USER_AGENT = " + USER_AGENT);
                    
                    // Cookieの使いまわし
                    if((saveCookieStroe == false) && (mCookieStore != null)) {
                        // A false call sends the cookies left by the last saving call or post and
                        // then clears them, so a second false call goes without cookies.
                        client.setCookieStore(mCookieStore);
                        mCookieStore = null;
                    }

                    // GET通信
                    HttpResponse response = client.execute(method);
                    int status = response.getStatusLine().getStatusCode();
                    LogUtil.d(this, "get : status = " + status);
                    
                    // HTTPレスポンス取得
                    if (status != HttpStatus.SC_OK) {
                        if (saveCookieStroe) {
                            sendMessageToHandler(2);
                        } else {
                            sendMessageToHandler(4);
                        }
                    } else {
                        if (saveCookieStroe) {
                            // Cookie保存
                            mCookieStore = client.getCookieStore();
                            // The cookies are saved before the body is parsed, so they stay stored
                            // even when parsing fails and 2 is sent.
                            if (checkNetWorkInfoResponse(EntityUtils.toString(response.getEntity(), "UTF-8")) == true) {
                                sendMessageToHandler(1);
                            } else {
                                sendMessageToHandler(2);
                            }
                        } else {
                            int no = analysisPublicationResponse(EntityUtils.toString(response.getEntity(), "UTF-8"));
                            sendMessageToHandler(no);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.d(this, "get doInBackground Exception : " + e.getMessage());
                    sendMessageToHandler(2);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unUsed) {
                // 処理なし
            }
        }.execute();
    }

    /**
     * メインUIスレッドに向けてメッセージを送信する(単純なメッセージ通知)
     * @param msgInt メッセージID
     */
    private void sendMessageToHandler(int msgInt) {
        // Callable from background threads, since Handler.sendMessage queues the message for the
        // handler's own thread.
        LogUtil.d(this, "sendMessageToHandler start " + msgInt);
        Message msg;
        msg = new Message();
        msg.what = msgInt;
        mHandler.sendMessage(msg);
        LogUtil.d(this, "sendMessageToHandler end");
    }

    /**
     * メインUIスレッドに向けてメッセージを送信する(レスポンス情報付き)
     * @param msgInt メッセージID
     * @param response 付加する文字列
     */
    private void sendMessageToHandler(int msgInt, String response) {
        // postForLogin uses this form to pass the session value with message 6.
        LogUtil.d(this, "sendMessageToHandler start");
        Message msg;
        msg = new Message();
        msg.what = msgInt;
        msg.obj = response;
        mHandler.sendMessage(msg);
        LogUtil.d(this, "sendMessageToHandler end");
    }

    /**
     * ネットワーク情報のレスポンスを解析し、公開鍵とノンスを保存する
     * @return 成功時true
     */
    private boolean checkNetWorkInfoResponse(String response) {
        // Returns false when succeeded is false or absent, when a field is missing, when the
        // Base64 is malformed, or when the key file cannot be written.
        boolean result = false;
        try {
            JSONObject responseRoot = new JSONObject(response);
            boolean succeeded = responseRoot.getBoolean("succeeded");
            if (succeeded == true) {
                String publicdata = responseRoot.getString("public_key");
                // The key file is written before the nonce is stored; the nonce is kept only when
                // the file was written.
                byte[] data = Base64.decode(publicdata.getBytes(), Base64.DEFAULT);

                // ファイル作成
                if (createPublicKeyFile(data)) {
                    // ノンス保持
                    LoginManager.mNonce = responseRoot.getString("nonce");
                    result = true;
                }
            }
        } catch (Exception e) {
            LogUtil.d(this, "initNetWorkInfo Exception : " + e.getMessage());
        }
        return result;
    }
    
    /**
     * 公開申請のレスポンスを解析する
     * @param response
     * @return ハンドラへ送るメッセージID
     */
    private int analysisPublicationResponse(String response) {
        // Starts at 4 and changes only when every step succeeds: 3 when the decrypted u and t are
        // non-empty, ts is non-zero and ts passes checkTimeStamp, 5 when only the time check
        // fails. Any exception, such as a missing key, bad Base64 or invalid JSON, is swallowed
        // and leaves 4; a null decryption result leaves 4 as well.
        int result = 4;

        try {
            JSONObject responseRoot = new JSONObject(response);
            boolean succeeded = responseRoot.getBoolean("succeeded");
            if (succeeded == true) {
                String responseValue = responseRoot.getString("value");
                byte[] data1 = Base64.decode(responseValue.getBytes(), Base64.DEFAULT);
                // 公開鍵による暗号データの復号
                byte[] data2 = LoginManager.encryptWithPublicKey(javax.crypto.Cipher.DECRYPT_MODE, data1);

                if (data2 != null) {

                    // The decrypted bytes are read as text in the platform default charset.
                    String decryptedValue = new String(data2);
                    JSONObject decryptedResponseValue = new JSONObject(decryptedValue);

                    String uuid = decryptedResponseValue.getString("u");
                    String trackingId = decryptedResponseValue.getString("t");

                    LogUtil.d(this, "analysisPublicationResponse　uuid : " + uuid);
                    LogUtil.d(this, "analysisPublicationResponse　trackingId : " + trackingId);

                    int timeStamp = decryptedResponseValue.getInt("ts");

                    // Example: u "a", t "b" and ts 0 leave 4 without any time check, since all
                    // three must be set.
                    if ((uuid.isEmpty() == false) && (trackingId.isEmpty() == false) && (timeStamp != 0)){

                        if (checkTimeStamp(timeStamp) == true) {
                            // These stores run only after the time check passes, so a response
                            // whose ts is out of range changes nothing stored.
                            UserID.setEncryptUUID(mContext, uuid);
                            UserID.setNoahGuid(mContext);
                            RewardIdManager.setTrackingId(mContext, trackingId);
                            result = 3;
                        } else {
                            result = 5;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 公開鍵ファイル作成
     * @param data 公開鍵
     * @return 成功時true
     */
    private boolean createPublicKeyFile(byte[] data) {

        // Writes to the app-private file public.der, replacing its earlier contents; any failure,
        // including one while the stream is closed, makes the method return false.
        try (FileOutputStream fos = mContext.openFileOutput("public.der", Context.MODE_PRIVATE)) {
            fos.write(data);
            fos.flush();
            return true;
        } catch (Exception e) {
            LogUtil.d(this, "createPublicKeyFile Exception : " + e.getMessage());
        }
        return false;
    }

    /**
     * checkTimeStamp
     *   端末時刻とレスポンスより取得した時刻を比較し差分が1時間以内かチェック
     * @param timeStamp レスポンスの時刻
     */
    private boolean checkTimeStamp(int timeStamp){
        boolean result = false;
        // timeStamp is widened to long before the subtraction. Example: ts 10000 against client
        // time 13700 gives 3700, over 3600, so false; 13600 gives exactly 3600, which passes since
        // the bound is inclusive.
        long ans = Math.abs(timeStamp - TimeUtil.getClientTime());
        if (ans <= 3600)
            result = true;
        return result;
    }
}
