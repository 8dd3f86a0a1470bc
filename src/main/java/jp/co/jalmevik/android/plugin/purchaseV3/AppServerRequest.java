/*
 * Sends billing-related POST requests to the app server through httpPostAsync and turns each reply
 * into a message on the Handler given to setHandler, with the BillingAsyncResult as the message
 * object. getPayloadFromServer asks for a developer payload, applyEffectToServer sends a completed
 * purchase for the server to apply, and loadProductList fetches the product menu. Each listener
 * runs in httpPostAsync.onPostExecute on the main thread, parses the JSON reply and picks the
 * matching _OK or _NG code of MainIabHelper. setHandler must be called before any request, because
 * the handler is passed to httpPostAsync at construction and used for every message.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.common.UserID;
import jp.co.jalmevik.android.plugin.json.JsonControler;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil.BillingAsyncListener;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil.BillingAsyncResult;
import jp.co.jalmevik.android.plugin.purchaseV3.BillingAsyncTaskUtil.httpPostAsync;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServerRequest {
	private static final String RESULT_SERVER_ERROR = "server_error";
	private static final String RESULT_EXCEPTION = "exception";
	private static final String RESULT_INVALID = "invalid";

	private Handler mHandler;
	private MainActivity mContext;
	/**
	 * Static, so payloads from every instance accumulate here for the life of the process; each
	 * non-empty payload from getPayloadFromServer is added.
	 */
	private static HashSet<String> sKnownPayloads = new HashSet<String>();
	/**
	 * Read here only for its mDebugLog flag, which turns on extra logging of purchase data.
	 */
	private IabHelper mIabHelper;

	public AppServerRequest(MainActivity context, IabHelper iabHelper, MainIabHelper mainIabHelper) {
		this.mContext = context;
		this.mIabHelper = iabHelper;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void getPayloadFromServer() {
		// The body is social_id=<uuid>&utl=1 with the UUID inserted without URL encoding; the same
		// endpoint receives utl=3 from applyEffectToServer.
		StringBuilder sb = new StringBuilder();
		sb.append("social_id");
		sb.append("=");
		sb.append(UserID.getUUID(mContext));
		sb.append("&");
		sb.append("utl");
		sb.append("=");
		sb.append("1");

		LogUtil.d(this,"payload UID : " + UserID.getUUID(mContext));
		
		BillingAsyncListener<BillingAsyncResult> receiver = new BillingAsyncListener<BillingAsyncResult>() {

			@Override
			public void onSuccess(BillingAsyncResult result) {
				JSONObject objResult = null;
				String payload = "";

				// レスポンスをJSONに変換
				try {
					objResult = new JSONObject(result.getResponse());
				} catch (Exception e) {
					LogUtil.e(this, "error--can't change string to JSONObject:" + e.getMessage());
					// A parse error reports MSG_PAYLOAD_NG but keeps the empty payload set by
					// httpPostAsync, while onFail reports it with a null payload.
					sendMessageToHandler(MainIabHelper.MSG_PAYLOAD_NG, result);
					return;
				}

				// A payload is taken only when Type is typeSn; any other Type still reports
				// MSG_PAYLOAD_OK, with an empty payload.
				if (JsonControler.getString(objResult, "Type").equals("typeSn")) {
					payload = JsonControler.getString(objResult, "Vals");
					if (!TextUtils.isEmpty(payload)) {
						// Example: Vals "abc" is added to the set and sent as the payload; a null
						// or empty Vals is sent as "".
						sKnownPayloads.add(payload);
					} else {
						payload = "";
					}
				}

				result.setPayload(payload);
				sendMessageToHandler(MainIabHelper.MSG_PAYLOAD_OK, result);
			}

			@Override
			public void onFail(BillingAsyncResult result) {
				result.setPayload(null);
				sendMessageToHandler(MainIabHelper.MSG_PAYLOAD_NG, result);
			}
		};

		httpPostAsync httpThread = new httpPostAsync(mContext, mHandler, receiver);
		httpThread.execute(AppValues.TOP_SSL_URL + "/purchase/andutl", sb.toString());
	}

	public void applyEffectToServer(Purchase purchase) {
		// A null purchase, or an encoding failure below such as a null signature or payload,
		// returns without sending any handler message.
		if (purchase == null) {
			LogUtil.e(this, "Purchase data is null");
			return;
		}

		if (mIabHelper.mDebugLog) {
			LogUtil.i(this, "originalJsondata: " + purchase.getOriginalJson());
		}

		String encode_signature;
		String encode_payload;
		String encode_json;

		try {
			encode_signature = URLEncoder.encode(purchase.getSignature(), "UTF-8");
			encode_payload = URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8");
			encode_json = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
		} catch (Exception e) {
			LogUtil.d(this, "applyEffectToServer encode error : " + e);
			return;
		}

		// Only the signature, payload and purchase JSON are URL-encoded; the UUID goes in as it
		// is.
		StringBuilder sb = new StringBuilder();
		sb.append("social_id");
		sb.append("=");
		sb.append(UserID.getUUID(mContext));
		sb.append("&");
		sb.append("utl");
		sb.append("=");
		sb.append("3");
		sb.append("&");
		sb.append("signed_data");
		sb.append("=");
		sb.append(encode_json);
		sb.append("&");
		sb.append("signature");
		sb.append("=");
		sb.append(encode_signature);
		sb.append("&");
		sb.append("payload");
		sb.append("=");
		sb.append(encode_payload);

		if (mIabHelper.mDebugLog) {
			LogUtil.e(this, "signature : " + purchase.getSignature());
			LogUtil.e(this, "social_id : " + UserID.getUUID(mContext));
			LogUtil.e(this, "encode_signature : " + encode_signature);
			LogUtil.e(this, "payload : " + purchase.getDeveloperPayload());
		}

		BillingAsyncListener<BillingAsyncResult> receiver = new BillingAsyncListener<BillingAsyncResult>() {

			@Override
			public void onSuccess(BillingAsyncResult result) {

				if (mIabHelper.mDebugLog) {
					LogUtil.d(this, "onSuccess result : " + result.getResponse());
				}

				List<String> notifyIds = new ArrayList<String>();
				JSONObject priceJson;
				JSONObject pointJson;
				String[] productResult;
				JSONObject objResult = null;

				// レスポンスをJSONに変換
				try {
					// A reply that is not a JSON object reports MSG_APPLYEFFECT_NG with no price
					// or point data attached.
					objResult = new JSONObject(result.getResponse());
					priceJson = JsonControler.getJSONObject(objResult, "Price");
					pointJson = JsonControler.getJSONObject(objResult, "Point");
				} catch (Exception e) {
					LogUtil.e(this, "error--can't change string to JSONObject:" + e.getMessage());
					sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_NG, result);
					LogUtil.e(this, "error--sent message:MSG_APPLYEFFECT_NG");
					return;
				}

				String vals = JsonControler.getString(objResult, "Vals");

				// server_error and exception report MSG_APPLYEFFECT_NG. invalid reports
				// MSG_APPLYEFFECT_OK with an empty effect array. Anything else is split into
				// product ids and reports MSG_APPLYEFFECT_OK.
				if (RESULT_SERVER_ERROR.equals(vals) || RESULT_EXCEPTION.equals(vals)) {
					LogUtil.e(this, "applyEffectToServer:" + vals);
					sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_NG, result);

				} else if (RESULT_INVALID.equals(vals)) {
					LogUtil.e(this, "applyEffectToServer:" + vals);

					productResult = new String[] {};
					result.setPriceJson(priceJson);
					result.setPointJson(pointJson);
					result.setEffectArray(productResult);
					sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_OK, result);

				} else {
					// Example: Vals "a,b\nc" gives the effect array {a, b, c}.
					notifyIds = makeListFromString(vals);
					productResult = new String[notifyIds.size()];

					result.setPriceJson(priceJson);
					result.setPointJson(pointJson);
					result.setEffectArray(notifyIds.toArray(productResult));
					sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_OK, result);
				}
			}

			@Override
			public void onFail(BillingAsyncResult result) {
				sendMessageToHandler(MainIabHelper.MSG_APPLYEFFECT_NG, result);
			}
		};

		httpPostAsync httpThread = new httpPostAsync(mContext, mHandler, receiver);
		// Passing the purchase as the third argument makes it available from result.getPurchase()
		// in both callbacks.
		httpThread.execute(AppValues.TOP_SSL_URL + "/purchase/andutl", sb.toString(), purchase);

	}

	public void loadProductList() {
		// This request uses TOP_URL rather than TOP_SSL_URL and sends market=2 with the UUID
		// unencoded.
		String url = AppValues.TOP_URL + "/purchase/menu_list";

		String params = "market=2&social_id=" + UserID.getUUID(mContext);

		BillingAsyncListener<BillingAsyncResult> receiver = new BillingAsyncListener<BillingAsyncResult>() {

			@Override
			public void onSuccess(BillingAsyncResult result) {
				try {
					LogUtil.d(this, "loadProductList result = " + result.mResponse);
					// The reply must be a JSON array; each element gets Identifier and Title
					// copied from product_id and title, and the modified array is stored as a
					// string. Any exception, such as a JSON object reply, reports
					// MSG_PRODUCTLIST_NG.
					JSONArray productList = new JSONArray(result.getResponse());
					NumberFormat format = NumberFormat.getCurrencyInstance();
					format.setMaximumFractionDigits(0);
					for (int index = 0; index < productList.length(); index++) {
						JSONObject product = JsonControler.getJSONObject(productList, index);
						product.put("Identifier", JsonControler.getString(product, "product_id"));
						product.put("Title", JsonControler.getString(product, "title"));
					}
					result.setProductListString(productList.toString());
					sendMessageToHandler(MainIabHelper.MSG_PRODUCTLIST_OK, result);
				} catch (Exception e) {
					LogUtil.e(this, "getProductList NG---");
					sendMessageToHandler(MainIabHelper.MSG_PRODUCTLIST_NG, result);
				}
			}

			@Override
			public void onFail(BillingAsyncResult result) {
				sendMessageToHandler(MainIabHelper.MSG_PRODUCTLIST_NG, result);

			}
		};

		httpPostAsync httpThread = new httpPostAsync(mContext, mHandler, receiver);
		httpThread.execute(url, params);
	}

	/**
	 * Splits on line breaks, then on commas, skipping empty tokens: "a,,b\nc" gives [a, b, c] and
	 * an empty string gives an empty list. Tokens are not trimmed, so "a, b" yields "a" and " b".
	 */
	private ArrayList<String> makeListFromString(String result) {
		ArrayList<String> ids = new ArrayList<String>();
		String product_id;

		BufferedReader br = new BufferedReader(new StringReader(result));
		String line = null;
		StringTokenizer st;

		try {
			while ((line = br.readLine()) != null) {
				st = new StringTokenizer(line, ",");
				while (st.hasMoreTokens()) {
					product_id = st.nextToken();
					ids.add(product_id);
				}
			}
		} catch (Exception e) {
			LogUtil.e(this, " Exception : " + e.getMessage());
		}

		return ids;
	}

	/**
	 * The result travels as obj, so the handler can read the response, payload, purchase and
	 * parsed data from it.
	 */
	private void sendMessageToHandler(int msgInt, BillingAsyncResult result) {
		Message msg;
		msg = new Message();
		msg.what = msgInt;
		msg.obj = result;
		mHandler.sendMessage(msg);
	}
}
