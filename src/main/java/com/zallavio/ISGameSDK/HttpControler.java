package com.zallavio.ISGameSDK;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * HTTP 媒介接口
 */
public class HttpControler {
	private static final String TAG = "HttpControler";

	protected static HttpControler instance = null;
	private static Http_Default mHttp_Default;
	private static Http_Product_List mHttp_Product_List;
	private static Http_Payment_Token mHttp_Payment_Token;
	private static Http_Payment_Check mHttp_Payment_Check;

	/**
	 * 單例模式，唯一實體
	 * 
	 * @return 回傳 HttpControler 實體
	 */
	public static HttpControler getInstance() {
		if (instance == null) {
			instance = new HttpControler();
		}
		return instance;
	}

	private static boolean Net_Status = true;

	/**
	 * Both paths end in exactly one GetProductList call. Online, Http_Default calls it after
	 * loading the URLs. Offline, UseDefaultURL calls it after setting the test URLs.
	 */
	protected void GetDefaultData() {
		ISLog.i(TAG, "GetDefaultData");

		ConnectivityManager CM = (ConnectivityManager) Constants.SDKApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = CM.getActiveNetworkInfo();
		Net_Status = false;

		// getActiveNetworkInfo() returns null when no network is active. The resulting exception
		// is caught, and Net_Status stays false.
		try {
			Net_Status = info.isAvailable();
		} catch (Exception e) {
			ISLog.ex(TAG, "Get Net Status");
		}

		if (Net_Status) {
			ISLog.i(TAG, "Start Get Api");

			mHttp_Default = new Http_Default();
			mHttp_Default.execute();
		}else{
			ISLog.i(TAG, "網路未連線");
			UseDefaultURL();
		}
	}

	private void UseDefaultURL() {
		ISLog.i(TAG, "UseDefaultURL");
		// 使用預設路徑 ➟ iSGame Test
		Constants.ISG_PID_URL = "https://cdn.gamesdk.example/sdk_payment/test/android/YOUR_CLIENT_ID.json";
		Constants.ISG_PAYMENT_USER_REGISTER = "https://test-api.gamesdk.example/sdk/payment/userRegister.html";
		Constants.ISG_PAYMENT_TOKEN_CHECK = "https://test-api.gamesdk.example/sdk/payment/tokenCheck.html";
		GetProductList();
	}

	public void GetProductList() {
		ISLog.i(TAG, "GetProductList");
		mHttp_Product_List = new Http_Product_List();
		mHttp_Product_List.execute();
	}

	public void GetPaymentToken(String hash) {
		ISLog.i(TAG, "GetPaymentToken");
		mHttp_Payment_Token = new Http_Payment_Token();
		mHttp_Payment_Token.setHash(hash).execute();
	}

	public void PaymentCheck(String receipt) {
		ISLog.i(TAG, "PaymentCheck");
		mHttp_Payment_Check = new Http_Payment_Check();
		mHttp_Payment_Check.setReceipt(receipt).execute();
	}

	/**
	 * The platform address of api_url: a path under the fixed host; query values are appended
	 * as-is, and locale uses Locale's toString form such as "en_US".
	 */
	public String PlatformUrl(String api_url) {
		return "https://oauth.gamesdk.example/" + api_url
				+ "?client_id=" + Constants.CLIENT_ID
				+ "&redirect_uri=" + Constants.REDIRECT_URI
				+ "&response_type=code"
				+ "&locale=" + Locale.getDefault();
	}

	/**
	 * 與 iSGame 平台連線，以 POST 送出資料
	 * 
	 * @param connect_url
	 *            連線路徑
	 * @param postdata
	 *            POST 資料
	 * @return 回傳內容記錄(Key:Value)
	 */
	public JSONObject ConnectServer(String connect_url, HashMap<String, String> postdata) {
		ISLog.i(TAG, "ConnectServer");
		ISLog.i(TAG, "URL = " + connect_url);
		ISLog.i(TAG, "PostData = " + postdata);

		HttpsURLConnection conn = null;

		// Keys and values are URL-encoded, so a value containing '&', '=', '+' or a space reaches
		// the server as it was given.
		String PostDataList = getPostDataList(postdata);
		JSONObject RespData = new JSONObject();

		// Content-Length is the byte count of the encoded body, not its character count.
		byte[] entitydata = PostDataList.getBytes();

		try {
			URL url = new URL(connect_url);
			conn = (HttpsURLConnection) url.openConnection();

			// 設定參數
			conn.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.connect();

			OutputStream outStream = conn.getOutputStream();

			outStream.write(entitydata);
			outStream.flush();
			outStream.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			ISLog.i(TAG, "StringBuilder = " + sb.toString());

			br.close();

			String Return = sb.toString();

			try {
				// Anything outside the outermost braces is dropped. On an IO or parse failure,
				// including a body without braces such as an HTML error page, callers receive an
				// empty JSONObject rather than null.
				Return = Return.substring(Return.indexOf("{"), Return.lastIndexOf("}") + 1);

				ISLog.i(TAG, "Return = " + Return);

				RespData = new JSONObject(Return);
			} catch (Exception e) {
				ISLog.i(TAG, e.toString());
			}
			ISLog.i(TAG, " Message = " + conn.getResponseMessage());
			ISLog.i(TAG, " Data = " + conn.getDate());
			ISLog.i(TAG, " ResponseCode = " + conn.getResponseCode());

		} catch (IOException e) {
			ISLog.i(TAG, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		ISLog.i(TAG, "與 server 連線完畢!");

		return RespData;
	}

	/**
	 * 將 Post 資料組成 key=value&key=value 格式字串 (URL-encoded)
	 * 
	 * @param postdata
	 *            Post 資料
	 * @return 組合後的字串
	 */
	private String getPostDataList(HashMap<String, String> postdata) {
		ISLog.i(TAG, "getPostDataList");

		String query = "";

		for (String key : postdata.keySet()) {
			if (query.equals("")) {
				query += Uri.encode(key) + "=" + Uri.encode(String.valueOf(postdata.get(key)));
			} else {
				query += "&" + Uri.encode(key) + "=" + Uri.encode(String.valueOf(postdata.get(key)));
			}
		}
		return query;
	}

	/**
	 * 將 Unicode 轉碼 為 String 資料。
	 * 
	 * @param msg
	 *            Unicode 格式字串
	 * @return 回傳轉碼後字串
	 */
	protected String UnicodeToString(String msg) {
		ISLog.i(TAG, "UnicodeToString");
		ISLog.i(TAG, "msg = " + msg);

		String before_string;
		String after_string;

		int i = 0;
		while (i < 100 && msg.indexOf("\\u") != -1) {
			before_string = msg.substring(msg.indexOf("\\u"), msg.indexOf("\\u") + 6);
			int str = Integer.parseInt(before_string.replace("\\u", ""), 16);
			after_string = Character.toString((char) str);
			msg = msg.replace(before_string, after_string);

			i++;
		}
		ISLog.i(TAG, "chang to msg = " + msg);
		return msg;
	}

	/**
	 * 加入 Device 的相關資訊於 Post 資料中
	 * 
	 * @param postData
	 *            Post 資料
	 * @return Post 資料(新增 device 相關資訊)
	 */
	protected HashMap<String, String> addDeviceData(HashMap<String, String> postData) {
		// Modifies and returns the same map, overwriting any existing device keys.
		ISLog.i(TAG, "addDeviceData");

		postData.put("device_id", Constants.ADVERTISING_ID);
		postData.put("mac", Constants.MAC);
		postData.put("imei", Constants.IMEI);
		postData.put("device", Constants.DEVICE);

		return postData;
	}
}
