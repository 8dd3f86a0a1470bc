/*
 * Drives Google Play In-app Billing v3 through the bound IInAppBillingService, for "inapp" items
 * only. startSetup binds the service and reports whether billing is supported. queryInventoryAsync
 * and consumeAsync call the service on a pool thread and post their results back through a
 * Handler. launchPurchaseFlow opens the buy screen, and handleActivityResult completes it.
 * mAsyncInProgress allows only one of these three operations at a time, and every path that
 * reports to a listener clears it first. Setup must have connected before the other calls, since
 * they use mService directly.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Google Play In-app Billing (v3) の IInAppBillingService を使う購入処理
 * 非同期処理は1つずつ。結果は各リスナーにUIスレッドで返す。
 */
public class IabHelper {
	/**
	 * Response codes this class names. getResponseDesc labels only these; any other code prints as
	 * "N:Error".
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// ヘルパー側のエラー
	public static final int IABHELPER_ERROR = -1000;

	/**
	 * Every service call passes version 3 and the "inapp" type, so subscriptions are never queried
	 * or bought.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public boolean mDebugLog = false;

	private Context mContext;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * A Handler built with no Looper binds to the constructing thread, so async results are posted
	 * back to that thread. Construct the helper on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * The request code and listener of the pending purchase, so handleActivityResult claims only
	 * its own result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		// Binding and unbinding both go through the application context, not the caller's
		// activity.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** 課金サービスに接続し、inappが使えるか確認する */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When no service answers the bind intent, the listener is called at once on the calling
		// thread and nothing is bound, so dispose later skips the unbind.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// This runs on the main thread after bindService returns, so setup is reported
				// asynchronously. Any exception from isBillingSupported is reported as
				// IABHELPER_ERROR.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A disconnect clears only mService; the connection stays registered until
				// dispose.
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Unbinds only when setup actually bound, because unbindService throws for a
			// connection that was never registered.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** 所持している購入を取得する */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException on the caller's thread if another operation is running,
		// before any work is queued.
		flagStartAsync("refresh inventory");
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					String token = null;
					// Owned purchases come in pages. Each call passes the continuation token from
					// the previous page, starting with null, and the loop ends when a page has no
					// token. A non-OK page stops the loop with that code, and purchases already
					// added are kept.
					do {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
						int response = owned.getInt("RESPONSE_CODE");
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory.");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The data and signature lists are parallel: entry i of each belongs to
						// the same purchase.
						for (int i = 0; i < data.size(); i++) {
							inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
						}
						token = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (token != null);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				// The flag is cleared before the listener runs, so the listener can start the next
				// operation, such as consuming an owned item.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	/**
	 * 購入画面を開く。結果はhandleActivityResultを経てlistenerに返る。
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// On success the flag stays set until handleActivityResult sees the matching request code.
		// Until then, query and consume calls throw.
		flagStartAsync("launchPurchaseFlow");
		try {
			// extraData is sent as the developer payload. It comes back as developerPayload in the
			// purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored only after a buy intent is obtained, so a
			// failed request leaves no pending purchase to claim.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result arrives in the activity's onActivityResult under requestCode, and the
			// activity must pass it on to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | android.os.RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * 購入画面の結果を処理する
	 * @return このヘルパーの要求の結果だった場合true
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no pending purchase, is left to the caller, and the
		// helper's state is untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is taken and cleared, and the flag ended, before anything is reported. This
		// way each purchase result is delivered at most once, and the listener may start a new
		// operation.
		mPurchaseListener = null;
		flagEndAsync();

		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK, leaving the decision to resultCode and the
		// purchase data.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			// With RESULT_OK and response 0 but no INAPP_PURCHASE_DATA, the report is
			// IABHELPER_ERROR. A real service code such as 7 is passed through as "7:Item Already
			// Owned".
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response,
					"Problem purchasing item."), null);
			return true;
		}
		try {
			// If the purchase JSON fails to parse, IABHELPER_ERROR is reported with a null
			// purchase.
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** 購入を消費する */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// The service identifies the purchase by its token alone; the sku appears only
					// in the result message.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	private void flagStartAsync(String operation) {
		// mAsyncOperation names the running operation only for this message, and is reset to ""
		// when the flag clears.
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation(" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/**
	 * Resets the flag unconditionally, whether or not an operation is running.
	 */
	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/**
	 * Prefixes the numeric code so that codes without a name stay readable, for example -1000
	 * gives "-1000:Error".
	 */
	static String getResponseDesc(int code) {
		switch (code) {
			case BILLING_RESPONSE_RESULT_OK:
				return "0:OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				return "1:User canceled";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				return "7:Item Already Owned";
			default:
				return code + ":Error";
		}
	}
}
