/*
 * Runs billing POSTs in the background and hands their outcome to a listener. httpPostAsync takes
 * a URL, a form body and an optional Purchase through execute, calls HttpRequest.post in
 * doInBackground, then in onPostExecute fills one BillingAsyncResult and calls onFail for a null
 * or empty body and onSuccess otherwise. BillingAsyncResult is a plain holder that the
 * AppServerRequest listeners fill further before sending it to their handler.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import jp.co.jalmevik.android.plugin.net.HttpRequest;

import org.json.JSONObject;

public class BillingAsyncTaskUtil {

	// http通信非同期処理結果リスナー
	public interface BillingAsyncListener<T> {
		public void onSuccess(BillingAsyncResult result);

		public void onFail(BillingAsyncResult result);
	}

	public static class BillingAsyncResult {
		String mResponse;
		String mPayload;
		String mPath;
		String mProductListString;
		JSONObject mPriceJson;
		JSONObject mPointJson;
		String mUrl;
		boolean mCheckPayload;
		Purchase mPurchase;
		String[] effectArray;

		public BillingAsyncResult() {
		}

		public JSONObject getPointJson() {
			return mPointJson;
		}

		public void setPointJson(JSONObject pointJson) {
			this.mPointJson = pointJson;
		}

		public JSONObject getPriceJson() {
			return mPriceJson;
		}

		public void setPriceJson(JSONObject mPriceJson) {
			this.mPriceJson = mPriceJson;
		}

		public String getProductListString() {
			return mProductListString;
		}

		public void setProductListString(String mProductListString) {
			this.mProductListString = mProductListString;
		}

		public String[] getEffectArray() {
			return effectArray;
		}

		public void setEffectArray(String[] effectArray) {
			this.effectArray = effectArray;
		}

		public boolean isCheckPayload() {
			return mCheckPayload;
		}

		public void setCheckPayload(boolean mCheckPayload) {
			this.mCheckPayload = mCheckPayload;
		}

		public Purchase getPurchase() {
			return mPurchase;
		}

		public void setPurchase(Purchase mPurchase) {
			this.mPurchase = mPurchase;
		}

		public String getPath() {
			return mPath;
		}

		public void setPath(String mPath) {
			this.mPath = mPath;
		}

		public String getResponse() {
			return mResponse;
		}

		public void setResponse(String mResponse) {
			this.mResponse = mResponse;
		}

		public String getPayload() {
			return mPayload;
		}

		public void setPayload(String mPayload) {
			this.mPayload = mPayload;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String mUrl) {
			this.mUrl = mUrl;
		}
	}

	public static class httpPostAsync extends AsyncTask<Object, Void, String> {
		private BillingAsyncListener<BillingAsyncResult> mListener;
		private HttpRequest mHttpRequest;
		/**
		 * mPayload is never reassigned in this class, so every result starts with an empty
		 * payload.
		 */
		private String mUrl = "";
		private String mParams = "";
		private String mPayload = "";
		private BillingAsyncResult mResult = new BillingAsyncResult();
		private Purchase mPurchase;

		public httpPostAsync(Context context, Handler handler, BillingAsyncListener<BillingAsyncResult> listener) {
			mListener = listener;
			// Each task makes its own HttpRequest, whose constructor also creates the
			// CookieSyncManager and resets the static user agent.
			mHttpRequest = new HttpRequest(context, handler);
		}

		@Override
		protected String doInBackground(Object... params) {
			// A null params array returns null, which onPostExecute treats as failure; absent
			// positions keep their empty defaults, so execute(url, body) leaves the purchase null.
			if (params == null) {
				return null;
			}

			if (params.length > 0) {
				mUrl = (String) params[0];
			}

			if (params.length > 1) {
				mParams = (String) params[1];
			}

			if (params.length > 2) {
				mPurchase = (Purchase) params[2];
			}

			// HttpRequest.post blocks this background thread and returns null on a non-200 status
			// or any exception.
			return mHttpRequest.post(mUrl, mParams);
		}

		@Override
		protected void onPostExecute(String response) {
			mResult.setResponse(response);
			mResult.setPayload(mPayload);
			// Example: URL U and body a=1 give U?a=1, stored even though the request was a POST.
			mResult.setUrl(mUrl + "?" + mParams);
			mResult.setPurchase(mPurchase);

			// TextUtils.isEmpty treats null and "" alike, so an empty 200 body also goes to
			// onFail.
			if (TextUtils.isEmpty(response)) {
				mListener.onFail(mResult);
			} else {
				mListener.onSuccess(mResult);
			}
		}
	}
}
