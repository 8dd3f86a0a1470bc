/*
 * Parses INAPP_PURCHASE_DATA for the product id, developer payload and purchase token, and keeps
 * the raw JSON and signature as given. Invalid JSON throws JSONException; missing keys only leave
 * empty strings.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報 (Google Play の INAPP_PURCHASE_DATA)
 */
public class Purchase {
	private String mItemType;
	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	private String mDeveloperPayload;
	private String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// This token is what IabHelper.consumeAsync sends to consume the purchase. JSON without
		// purchaseToken yields "".
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
