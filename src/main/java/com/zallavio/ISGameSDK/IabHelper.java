/*
 * startSetup binds the billing service and stores it in the static mService, which the inventory
 * query, purchase flow and consume calls then use, so setup must have connected before any of them
 * runs. flagStartAsync and flagEndAsync bracket each operation; the purchase flow leaves the flag
 * set until handleActivityResult sees its request code, so the host activity must forward its
 * activity results there. Every outcome reaches the caller as an IabResult holding either a Google
 * Play response code or one of the negative IABHELPER_ codes.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API version 3) over Google Play's IInAppBillingService: setup, inventory query,
 * purchase flow and consume. One asynchronous operation runs at a time. Purchases are accepted
 * only when their signature verifies against the app's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes 0 and 3 are Google Play's own; the negative codes are made here and stay apart from
     * the service's 0 to 8 listed in getResponseDesc.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Passed as the item type to isBillingSupported, getPurchases and getBuyIntent, so only in-app
     * items are handled.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** The bound billing service, shared with ISBillingActivity's price lookup. */
    public static IInAppBillingService mService;

    private Context mContext;
    private String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync; mAsyncOperation only feeds log and
     * exception text.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private ServiceConnection mServiceConn;
    /**
     * Together with mPurchaseListener this records the one pending purchase that
     * handleActivityResult matches against.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null on every failure except a failed signature check, which still passes the parsed
     * purchase.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Unlike the purchase listener, the purchase comes first and the result second.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Checked, so every caller of a guarded operation has to handle a busy helper.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Nothing is bound here; startSetup must run before any service call.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) ISLog.i(TAG, msg);
    }

    /**
     * Binds Google Play's billing service and reports whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The static field is overwritten, so the helper whose connection arrived last
                // supplies the service for all helpers.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Any exception becomes IABHELPER_REMOTE_EXCEPTION so the listener is still
                    // called exactly once from this path.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing supported response: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect the later service calls throw on the null field, and their
                // catch blocks report IABHELPER_REMOTE_EXCEPTION.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When no service resolves, bindService is never tried; in that case or when binding
        // fails, the listener gets code 3 at once, otherwise it hears later from
        // onServiceConnected.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    /**
     * Reads the owned in-app purchases in the background; purchases whose signature does not
     * verify are left out.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before any task is created when another operation is pending, leaving that
        // operation's flag as it was.
        flagStartAsync("refresh inventory");
        new AsyncTask<Void, Void, IabResult>() {
            // Filled on the background thread and handed to the listener in onPostExecute.
            private Inventory inv = new Inventory();

            @Override
            protected IabResult doInBackground(Void... params) {
                String continueToken = null;
                try {
                    // Pages through the owned items: each call passes the previous continuation
                    // token, starting with null, and the loop ends on a null or empty token; e.g.
                    // a first page returning token "t" leads to a second call with "t".
                    do {
                        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        int response = getResponseCode(owned.get("RESPONSE_CODE"));
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            // An error on a later page returns early, but purchases added from
                            // earlier pages stay in inv and still reach the listener.
                            return new IabResult(response, "Error refreshing inventory");
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // A null data list means an empty page; each signature is paired with its
                        // purchase by the same index.
                        for (int i = 0; data != null && i < data.size(); i++) {
                            // A purchase failing verification is only logged and skipped; the
                            // overall result can still be OK.
                            if (verifyPurchase(data.get(i), signatures.get(i))) {
                                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                            } else {
                                logDebug("Purchase signature verification failed: " + data.get(i));
                            }
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continueToken != null && continueToken.length() > 0);
                } catch (Exception e) {
                    // Any exception, including a null mService, ends the loop with this code while
                    // keeping what inv already holds.
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory");
                }
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // The flag is cleared before the listener runs so the listener can start the next
                // operation, such as a consume.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inv);
            }
        }.execute();
    }

    /**
     * Asks Google Play for the buy intent and starts it; the result comes back through
     * handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // On success this flag stays set after return; only handleActivityResult clears it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the intent starts so the later activity result can be matched to
                // this purchase.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (android.content.IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path here clears the flag and calls the listener synchronously with a null
        // purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Handles the result of the purchase flow; returns false for a request code it did not start.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or with no purchase pending, leaves the flag and
        // stored listener untouched.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a second result with the same code returns false.
        mPurchaseListener = null;
        flagEndAsync();

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing extras bundle or RESPONSE_CODE reads as OK through getResponseCode.
        int responseCode = getResponseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Any result code other than OK or CANCELED, which was handled above, counts as an unknown
        // response.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
        } else {
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // The exact purchase JSON string is what is signed, so it is verified as received, not
            // as parsed.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        }
        return true;
    }

    /**
     * Consumes an owned purchase in the background so it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                // A missing purchase or empty token is reported without calling the service.
                if (purchase == null || purchase.getToken().length() == 0) {
                    return new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token");
                }
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    // The service's code is passed through unchanged; 0 means the item was
                    // consumed.
                    return new IabResult(response, "Consume");
                } catch (Exception e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    /**
     * Unlisted codes get a generic text, e.g. 42 gives "42:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item Already Owned";
            case 8: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "Missing token";
            default: return code + ":Unknown";
        }
    }

    /** A missing code means OK; Google Play may send it as an Integer or a Long. */
    private static int getResponseCode(Object o) {
        // An Integer 7 gives 7, while any non-number such as the string "0" gives
        // IABHELPER_BAD_RESPONSE.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every call; a bad key, bad base64 or bad signature
            // format makes the method return false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification error: " + e);
            return false;
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Only one operation may hold the flag; a second start throws and names both operations.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Does not check that an operation is running; a call when none is running only resets the
     * name.
     */
    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
