/*
 * Wraps IabHelper in-app billing for Unity and reports each outcome as a string code through
 * NativeUtil.SendMessageToUnity. A purchase runs in stages: mainLaunchPurchaseFlow asks
 * AppServerRequest for a developer payload, and the reply arrives as a Message on mHandler. The
 * Google purchase flow is then launched with that payload, the bought item is sent to the server
 * to apply its effect, and the item is consumed when the server replies. mProductIdMap, keyed by
 * payload, links the stages and is checked against the purchase SKU before applying and after
 * consuming. mainStartSetup must finish first, since it sets the support flag and loads
 * mInventory.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.common.NativeUtil;
import jp.co.jalmevik.android.plugin.json.JsonControler;

import org.json.JSONObject;

/**
 * Unity向けにIabHelperの購入処理をまとめるクラス
 */
public class MainIabHelper {

	private static final String TAG = "MainIabHelper";

	/**
	 * Set only by the setup callback and false until setup succeeds, so purchases are refused
	 * before then.
	 */
	private boolean mBillingServiceSupported;

	/**
	 * Holds the product of the latest launch request and is read when the payload message arrives,
	 * so a newer launch made before then pairs that payload with the newer product.
	 */
	private String mProductId;

	// for sending unity callback
	public static final String SUCCESS_CALLBACK_MESSAGE = "1";

	public IabHelper mIabHelper;

	/**
	 * Null until the first successful inventory query, so every method that touches it, except
	 * checkHasCache, needs that query finished.
	 */
	private Inventory mInventory;

	// developerPayload -> productId
	private HashMap<String, String> mProductIdMap = new HashMap<String, String>();

	private HashMap<String, String> mPriceMap = new HashMap<String, String>();

	private HashMap<String, String> mPointMap = new HashMap<String, String>();

	private Context mContext;

	// for AppserverRequest
	private AppServerRequest mAppServerRequest;

	/**
	 * Message codes posted to mHandler by AppServerRequest; each OK/NG pair selects the success or
	 * failure branch in handleMessage.
	 */
	public static final int MSG_PAYLOAD_OK = 1;

	public static final int MSG_PAYLOAD_NG = 2;

	public static final int MSG_APPLYEFFECT_OK = 3;

	public static final int MSG_APPLYEFFECT_NG = 4;

	public static final int MSG_PRODUCTLIST_OK = 5;

	public static final int MSG_PRODUCTLIST_NG = 6;

	/**
	 * コンストラクタ
	 *
	 * @param ctx
	 */
	public MainIabHelper(Context ctx) {
		mContext = ctx;
		mIabHelper = new IabHelper(ctx);
		// The context must be a MainActivity or this cast throws. mHandler is already non-null
		// here because field initializers run before the constructor body.
		mAppServerRequest = new AppServerRequest((MainActivity) ctx, mIabHelper,this);
		mAppServerRequest.setHandler(mHandler);
	}

	private class OnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
		@Override
		public void onIabSetupFinished(IabResult result) {

			// On failure the inventory is never queried, so mInventory stays null.
			if (!result.isSuccess()) {
				mBillingServiceSupported = false;
				Log.e(TAG, "Problem setting up in-app billing:" + result);
				return;
			} else {
				mBillingServiceSupported = true;
			}

			// IAB is fully set up. Now, let's get an inventory of stuff we own.
			mainQueryInventoryAsync();
		}
	}

	public void mainStartSetup() {
		mIabHelper.startSetup(new OnIabSetupFinishedListener());
	}

	public void mainLaunchPurchaseFlow(String productId) {

		// Until setup has succeeded, the request is answered with code "11" and no server request
		// is made.
		if (!isBillingServiceSupported()) {
			//plugin用

			NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
					AppValues.PURCHASE_CALLBACK, "11");
			return;
		}

		if (TextUtils.isEmpty(productId)) {
		    //デバッグ用商品ID
			productId = "android.test.purchased";
		}

		Log.d(TAG, "+++++start main purchase; productID=" + productId);

		mProductId = productId;
		// The purchase continues asynchronously in continueGooglePurchase once MSG_PAYLOAD_OK
		// arrives on mHandler.
		mAppServerRequest.getPayloadFromServer();

	}

	private class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.e(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {

				Log.e(TAG, "queryInventory result failure");
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// A failed query returns before this line, so any earlier inventory is kept.
			mInventory = inventory;

			mInventory.getAllOwnedSkus("inapp").size();

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	}

	public void mainQueryInventoryAsync() {
		Log.d(TAG, "Start queryInventoryAsync");
		mIabHelper.queryInventoryAsync(new QueryInventoryFinishedListener());
	}


	public void continueApplyEffectToServer(Purchase purchase) {

		// An unknown payload gives null, so the equals check fails and the purchase is dropped
		// without any Unity callback.
		String productID = mProductIdMap.get(purchase.getDeveloperPayload());

		if (purchase.getSku().equals(productID)) {
			// Added so that a later consume can remove it and checkHasCache reports it while the
			// server step is pending.
			mInventory.addPurchase(purchase);

			mAppServerRequest.applyEffectToServer(purchase);

		} else {
			return;
		}

	}


	private class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			//購入失敗の場合はこっちきて終わり。
			if (result.isFailure()) {
				Log.e(TAG, "purchase result failure");

				if (!TextUtils.isEmpty(result.getMessage())) {

					// The text of the result message selects the code sent to Unity; for example,
					// a message containing "User canceled" sends "cancelled".
					if (result.getMessage().contains("Item Already Owned")) {
						NativeUtil.SendMessageToUnity(
								AppValues.UNITY_PURCHASE_OBJECT_NAME,
								AppValues.PURCHASE_CALLBACK, "5");
					} else if (result.getMessage().contains("User canceled")) {
						NativeUtil.SendMessageToUnity(
								AppValues.UNITY_PURCHASE_OBJECT_NAME,
								AppValues.PURCHASE_CALLBACK, "cancelled");
					} else {
						NativeUtil.SendMessageToUnity(
								AppValues.UNITY_PURCHASE_OBJECT_NAME,
								AppValues.PURCHASE_CALLBACK, "7");
					}

					mIabHelper.flagEndAsync();
				}

				return;
			}


			// A successful purchase goes on to the server effect step and is not consumed here.
			continueApplyEffectToServer(purchase);


		}

	}



	/** 所持している未消化アイテムをサーバーに送って効果付与する **/
	public void processOwnedItems() {
		// Needs mInventory loaded; the emptiness check looks only at "inapp" SKUs.
		if (mInventory.getAllOwnedSkus("inapp").isEmpty()) {
			Log.e(TAG, "++++inventory is empty");
			NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
					AppValues.PURCHASE_CALLBACK, "9");// 消化するアイテムがない場合
		} else {
			int size = mInventory.getAllOwnedSkus().size();
			Log.d(TAG, "++++inventory has skus size:" + size);

			for (int i = 0; i < size; i++) {

				String sku = mInventory.getAllOwnedSkus().get(i);
				Purchase purchase = mInventory.getPurchase(sku);

				// Registering each payload lets the SKU check in continueApplyEffectToServer pass
				// for owned purchases that this instance did not launch.
				mProductIdMap.put(purchase.getDeveloperPayload(), sku);

				// Each owned item starts its own server request, so several replies may arrive on
				// mHandler.
				continueApplyEffectToServer(purchase);
			}
		}
	}

	public boolean checkHasCache() {
		// Returns false before any inventory is loaded, so it can be called ahead of
		// processOwnedItems.
		if (mInventory == null || mInventory.getAllOwnedSkus("inapp").isEmpty()){
			return false;
		}else{
			return true;
		}
	}

	// Will be called when a purchase completes.
	public void mainConsumeAsync(Purchase purchase) {
		mIabHelper.consumeAsync(purchase, new OnConsumeFinishedListener());
	}

	private class OnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// The consumed purchase is matched against the payload mapping; on a mismatch no
			// callback is sent to Unity.
			String consumeSku = mProductIdMap.get(purchase.getDeveloperPayload());

			if (purchase.getSku().equals(consumeSku)) {

				if (result.isSuccess()) {
					// Only a successful consume removes the purchase, so a failed one stays in
					// mInventory and is picked up again by processOwnedItems.
					mInventory.removePurchase(purchase);

					NativeUtil.SendMessageToUnity(
							AppValues.UNITY_PURCHASE_OBJECT_NAME,
							AppValues.PURCHASE_CALLBACK,
							MainIabHelper.SUCCESS_CALLBACK_MESSAGE);

				} else {
					NativeUtil.SendMessageToUnity(
							AppValues.UNITY_PURCHASE_OBJECT_NAME,
							AppValues.PURCHASE_CALLBACK, "error");
				}

				Log.d(TAG, "end consume");

			} else {

				Log.d(TAG, "consumed item is not the same as purchased Item");
			}

		}
	}

	public boolean isBillingServiceSupported() {
		return mBillingServiceSupported;
	}

	/**
	 * Passes the activity result on to IabHelper.
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Disposes of the helper.
	 */
	public void dispose() {
		// After this mIabHelper is null, so no method that uses it may be called again.
		mIabHelper.dispose();
		mIabHelper = null;
	}

	public void enableDebugLogging(boolean b) {
		mIabHelper.enableDebugLogging(b);
	}

	public void loadProductList(){
		mAppServerRequest.loadProductList();
	}

	private void loadProductListSuccess(Object obj) {
		BillingAsyncTaskUtil.BillingAsyncResult result = (BillingAsyncTaskUtil.BillingAsyncResult) obj;
		String productListString = result.getProductListString();
		// The server's product list string goes to Unity unchanged; on failure an empty string
		// goes to the same callback.
		NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
				AppValues.PURCHASE_PRODUCTLIST_CALLBACK,
				productListString);

	}


	private void loadProductListFailed(Object obj) {
		NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
				AppValues.PURCHASE_PRODUCTLIST_CALLBACK,
				"");
	}

	//payload 取得失敗
	private void getPayloadFailed(Object obj) {

		NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
				AppValues.PURCHASE_CALLBACK, "error");

	}

	//サーバーからの効果付与に失敗
	private void applyEffectFailed(Object obj) {

		NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
				AppValues.PURCHASE_CALLBACK, "error");

	}

	//ペイロードをサーバーから取得したのち、googlelaunchpurchaceflow実行
	private void continueGooglePurchase(Object obj) {

		BillingAsyncTaskUtil.BillingAsyncResult result = (BillingAsyncTaskUtil.BillingAsyncResult) obj;

		String payload = result.getPayload();

		Log.d(TAG, "+++++get payload from server;paylaod:" + payload
				+ ";productId:" + mProductId);

		// This entry lets the purchase and consume callbacks match the payload back to the
		// product.
		mProductIdMap.put(payload, mProductId);

		mIabHelper.launchPurchaseFlow( (MainActivity)mContext, mProductId,
				Consts.RC_REQUEST, new OnIabPurchaseFinishedListener(),
				payload);
	}

	//渡されたペイロードでgooglelaunchpurchaceflow実行
	public void continueGooglePurchase(String productid,String payload) {

		Log.d(TAG, "+++++get payload from server;paylaod:" + payload
				);

		// Takes a payload obtained elsewhere and skips the server request, but records the same
		// mapping as the Message-driven overload.
		mProductId = productid;

		mProductIdMap.put(payload, mProductId);

		mIabHelper.launchPurchaseFlow( (MainActivity)mContext, mProductId,
				Consts.RC_REQUEST, new OnIabPurchaseFinishedListener(),
				payload);
	}

	private void continueConsumeProcess(BillingAsyncTaskUtil.BillingAsyncResult result) {

		String[] effectArray = result.getEffectArray();
		JSONObject priceJson = result.getPriceJson();
		JSONObject pointJson = result.getPointJson();

		//マッピング
		setPriceMap(priceJson);
		// Entries are added or overwritten and never cleared, so both maps accumulate across
		// purchases.
		setPointMap(pointJson);

		Log.d(TAG, "+++effect Array:" + Arrays.toString(effectArray));

		// Both branches consume the purchase; a missing or empty effect array only adds an "error"
		// callback first, so Unity may receive "error" and then the consume result.
		if (effectArray != null && effectArray.length > 0) {
			Log.d(TAG, "Purchase is" + mProductIdMap.get(result.getPurchase().getDeveloperPayload()) + ". Starting consumption.");
			mainConsumeAsync(result.getPurchase());
		}else{
			//エフェクトをサーバーから取得できなかった場合は、エラー書き込み
			NativeUtil.SendMessageToUnity(AppValues.UNITY_PURCHASE_OBJECT_NAME,
						AppValues.PURCHASE_CALLBACK, "error");
			mainConsumeAsync(result.getPurchase());
		}
	}

	private void setPriceMap(JSONObject priceJson) {

		if (priceJson != null) {
			Iterator<String> keyItr = priceJson.keys();
			while (keyItr.hasNext()) {
				String key = keyItr.next();
				mPriceMap.put(key, JsonControler.getString(priceJson, key));
			}

		}

	}

	private void setPointMap(JSONObject pointJson) {

		if (pointJson != null) {
			Iterator<String> keyItr = pointJson.keys();
			while (keyItr.hasNext()) {
				String key = keyItr.next();
				mPointMap.put(key, JsonControler.getString(pointJson, key));
			}

		}

	}

	/**
	 * Built with the Callback constructor, it uses the looper of the thread that creates this
	 * object, and every stage handler runs there.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "receive msg = " + msg.what);
			switch (msg.what) {
				case MSG_PAYLOAD_OK:
					continueGooglePurchase(msg.obj);
					break;
				case MSG_PAYLOAD_NG:
					getPayloadFailed(msg.obj);
					break;
				case MSG_APPLYEFFECT_OK:
					// Only this case casts here; the other handlers take Object and cast it
					// themselves where they need to.
					continueConsumeProcess((BillingAsyncTaskUtil.BillingAsyncResult) msg.obj);
					break;
				case MSG_APPLYEFFECT_NG:
					applyEffectFailed(msg.obj);
					break;
				case MSG_PRODUCTLIST_OK:
					loadProductListSuccess(msg.obj);
					break;
				case MSG_PRODUCTLIST_NG:
					loadProductListFailed(msg.obj);
					break;
				default:
					break;
			}
			// Returns true for every code, including unknown ones.
			return true;
		}
	});

}
