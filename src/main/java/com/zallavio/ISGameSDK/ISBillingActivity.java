/*
 * Runs one Google Play in-app billing operation in a title-less activity, chosen by the "action"
 * intent extra. onCreate starts IabHelper setup; when setup succeeds, it registers a
 * purchases-updated receiver and queries the inventory. The inventory listener stores the result
 * in the static MyInventory and then dispatches to BuyProduct, ConsumeProduct or
 * GetReceiptAndRecoup. Those methods read their inputs from static Constants fields such as
 * Product_ID, and they report through ISBilling, HttpControler.PaymentCheck or
 * Constants.mBillingCallback. Each completed path ends with finish().
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.adjust.sdk.Adjust;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class ISBillingActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {


    private static final String TAG = "ISBillingActivity";

    protected IabHelper mHelper;

    protected IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Request code passed to launchPurchaseFlow, so the purchase result that onActivityResult
     * hands to mHelper carries this value.
     */
    protected static final int RC_REQUEST = 10001;

    /**
     * Static, so it outlives the activity instance. It stays null until the first successful
     * inventory query. ConsumeProduct and GetReceiptAndRecoup read it, and they only run from that
     * query's listener after it has been assigned.
     */
    private static Inventory MyInventory = null;

    /**
     * Holds "buy", "consume" or "get". Any other value, including null when the extra is absent,
     * ends in the "Action Error" log and no billing work.
     */
    private String BillingAction = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ISLog.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent myIntent = getIntent();
        // getStringExtra returns null when the caller put no "action" extra. The equals checks in
        // the inventory listener tolerate null because the literal is the receiver.
        BillingAction = myIntent.getStringExtra("action");
        // Create the helper, passing it our context and the public key to verify signatures with
        ISLog.i(TAG, "Creating IAB helper.");
        ISLog.i(TAG, "GoogleConsoleKey = " + Constants.GoogleConsoleKey);
        mHelper = new IabHelper(this, Constants.GoogleConsoleKey);
        // enable debug logging
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        ISLog.i(TAG, "Starting setup.");
        // Setup is the first step of a fixed chain: setup, then receiver registration, then
        // inventory query, then the requested action. A failed setup only logs and returns, so no
        // action runs.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                ISLog.i(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    ISLog.i(TAG, "startSetup ERROR");
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null){
                    return;
                }

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up.
                mBroadcastReceiver = new IabBroadcastReceiver(ISBillingActivity.this);
                // Each purchases-updated broadcast reaches receivedBroadcast. That method queries
                // the inventory again, so the same BillingAction is dispatched a second time.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                ISLog.i(TAG, "Setup successful. Querying inventory.");
                try {
                    // IabAsyncInProgressException is thrown when another helper operation is still
                    // running. It is only logged here, so the action never starts.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    ISLog.ex(TAG, "queryInventory ERROR");
                }
            }
        });
    }


    /**
     * The receiver is unregistered and nulled so a later onStop skips it. The catch absorbs the
     * exception from unregistering a receiver that is no longer registered. finish() means the
     * activity never survives going to the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        ISLog.i(TAG, "onStop");
        if (mBroadcastReceiver != null) {
            ISLog.i(TAG, "mBroadcastReceiver unregister");
            try {
                unregisterReceiver(mBroadcastReceiver);
                ISLog.i(TAG, "unregisterReceiver Success");
            } catch (Exception e) {
                ISLog.i(TAG, "ISBilling is Close. So not Close again " + e);
            }
            mBroadcastReceiver = null;
        }
        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ISLog.i(TAG, "onActivityResult");
        ISLog.i(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        // Pass on the activity result to the helper for handling
        if (mHelper != null){
            // handleActivityResult returns true when the result belongs to the helper's purchase
            // flow, which then calls mPurchaseFinishedListener. When mHelper is null, the result
            // is neither handled nor passed to super.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                ISLog.i(TAG, "onActivityResult handled by IABUtil.");
            }
        }

    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the query from setup and after every broadcast-triggered query. It replaces
        // MyInventory, then picks the action from BillingAction.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            ISLog.i(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null){
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                ISLog.i(TAG, "Query ERROR");
                return;
            }

            MyInventory = inventory;
            ISLog.i(TAG, "Query inventory was successful.");

            ISLog.i(TAG, "BillingAction = " + BillingAction);
            if ("buy".equals(BillingAction)) {
                BuyProduct();
            } else if ("consume".equals(BillingAction)) {
                ConsumeProduct();
            } else if ("get".equals(BillingAction)) {
                GetReceiptAndRecoup();
            } else {
                ISLog.i(TAG, "Action Error");
            }

        }
    };

    // Callback from BroadcastReceiver that there is an updated inventory
    // waiting for us
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        ISLog.i(TAG, "Received broadcast notification. Querying inventory.");
        // Reuses mGotInventoryListener, so a broadcast leads back to the action dispatch. A query
        // already in progress makes this call log "Error" and do nothing.
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            ISLog.i(TAG, "Error");
        }
    }


    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // GetPrice and StartSaveProductIDAndToken run before any result is checked, so the price
        // fields and saved files are refreshed even when the purchase failed. Failures leave
        // through one of the early returns. On success, the receipt text is extracted, optionally
        // stored, and sent to PaymentCheck.
        public void onIabPurchaseFinished(IabResult result, Purchase receipt) {
            ISLog.i(TAG, "mPurchaseFinishedListener");

            ISLog.i(TAG, "Result = " + result);
            ISLog.i(TAG, "Response  = " + result.getResponse());
            ISLog.i(TAG, "RECEIPT = " + receipt);

            GetPrice();
            StartSaveProductIDAndToken();

            // Matches the helper's message text rather than a response code. Any result whose
            // toString contains "Unable to buy item" is reported as an error before the null and
            // failure checks.
            if (-1 != result.toString().indexOf("Unable to buy item")){
                ISLog.i(TAG, "Can't Buy");
                ISBilling.getInstance().PurchaseError(result.toString());
                ISBillingActivity.this.finish();
                return;
            }
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null){
                ISLog.i(TAG, "No Initial");
                ISBilling.getInstance().PurchaseError("購買功能未初始化");
                ISBillingActivity.this.finish();
                return;
            }

            if (result.isFailure()) {
                ISLog.i(TAG, "isFailure");
                // A user cancel also clears the purchase flag, and it is still reported through
                // PurchaseError like any other failure.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    ISLog.i(TAG, "User Cancel");
                    ISBilling.getInstance().OnlyClearFlag();
                }

                ISBilling.getInstance().PurchaseError(result.toString());

                ISBillingActivity.this.finish();
                return;
            }

            try{
                // Keeps only the text after the "PurchaseInfo(type:inapp):" marker in
                // receipt.toString(). For example, "PurchaseInfo(type:inapp):{json}" becomes
                // "{json}". Any exception here, including a null receipt, is logged, and the flow
                // continues with the previous Constants.RECEIPT.
                Constants.RECEIPT = receipt.toString().substring(receipt.toString().indexOf("PurchaseInfo(type:inapp):") + ("PurchaseInfo(type:inapp):").length(), receipt.toString().length());
                ISLog.i(TAG, "NNN Receipt = " + Constants.RECEIPT);
                ISLog.i(TAG, "receipt = " + receipt.getSku());
                ISLog.i(TAG, "receipt = " + receipt.getDeveloperPayload());
                ISLog.i(TAG, "receipt = " +  receipt.getItemType());
                ISLog.i(TAG, "receipt = " + receipt.getOrderId());
                ISLog.i(TAG, "receipt = " +  receipt.getOriginalJson());
                ISLog.i(TAG, "receipt = " + receipt.getSignature());
                ISLog.i(TAG, "receipt = " + receipt.getPurchaseState());
            }catch (Exception e){
                ISLog.ex(TAG, "Get Receipt = " + result);
            }

            // 測試【已購內容】包含【商品列表】功能（不會發送驗證）
            if (Constants.Test_Recoup_Receipt_Have_Product_List && !Constants.Recoup_Receipt){
                ISLog.i(TAG, "Test_Recoup_Receipt_Have_Product_List_Buyed");
                ISBillingActivity.this.finish();
                return;
            }

            // Besides saving the receipt, this replaces Constants.RECEIPT with the decrypted copy
            // read back from the file. PaymentCheck therefore sends the round-tripped text.
            StartSaveReceipt();

            // 測試【已購內容】只提取 Data 內容（不會發送驗證）
            if (Constants.Test_Recoup_Receipt_Have_All_Data && !Constants.Recoup_Receipt){
                ISLog.i(TAG, "Test_Recoup_Receipt_Have_All_Data");
                ISBillingActivity.this.finish();
                return;
            }

            // The receipt is sent on for checking through HttpControler, and the activity closes
            // without waiting for that check's outcome.
            HttpControler.getInstance().PaymentCheck(Constants.RECEIPT);
            ISBillingActivity.this.finish();
            ISLog.i(TAG, "mPurchaseFinishedListener Done");
        }
    };

    // Listener that's called when we finish a Consume
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success, the test mode reports directly to the host callback, while the normal path
        // hands off to ISBilling.CheckClearFlag. A failure goes to PurchaseError. Both branches
        // close the activity.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            ISLog.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                ISLog.i(TAG, "Consumption successful. Provisioning.");

                // 測試【消耗品】功能（接收消耗成功回傳的資料）
                if (Constants.Test_Product_Consume){
                    Constants.mBillingCallback.buyProductSuccessCallback("Consume Success : " +  Constants.Product_ID);
                    // Cleared right after use, so the test report happens only for the first
                    // successful consume after the flag is set.
                    Constants.Test_Product_Consume = false;
                }else {
                    // 正常消耗品流程
                    ISBilling.getInstance().CheckClearFlag();
                }

            } else {
                ISLog.i(TAG, "Error while consuming: " + result);
                ISBilling.getInstance().PurchaseError();
            }
            ISLog.i(TAG, "End consumption flow.");

            ISBillingActivity.this.finish();
        }
    };

    //----------------------------------------------------------------------------------------------
    // Buy Fun
    //----------------------------------------------------------------------------------------------
    public void BuyProduct() {
        ISLog.i(TAG, "Buy");
        ISLog.i(TAG, "ProductID = " + Constants.Product_ID);

        // The developer payload passed to the purchase flow is always empty.
        String payload = "";
        // Token, product ID and recoup type are persisted before the purchase UI opens.
        // mPurchaseFinishedListener saves them again when the flow ends.
        StartSaveProductIDAndToken();

        try{
            mHelper.launchPurchaseFlow(this, Constants.Product_ID, RC_REQUEST, mPurchaseFinishedListener, payload);
        }catch(IabHelper.IabAsyncInProgressException e){
            ISLog.ex(TAG, "launchPurchaseFlow :" + e);
        }
    }


    //----------------------------------------------------------------------------------------------
    // ConsumeProduct Fun
    //----------------------------------------------------------------------------------------------
    public void ConsumeProduct() {
        ISLog.i(TAG, "ConsumeProduct");
        ISLog.i(TAG, "ProductID = " + Constants.Product_ID);

        try {
            ISBillingActivity.this.finish();
            // Looks up the owned purchase for Constants.Product_ID in the stored inventory and
            // consumes it. The result arrives at mConsumeFinishedListener.
            mHelper.consumeAsync(MyInventory.getPurchase(Constants.Product_ID), mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            ISLog.i(TAG, "Error consuming gas. Another async operation in progress.");
        }
    }


    //----------------------------------------------------------------------------------------------
    // GetReceiptAndRecoup Fun
    //----------------------------------------------------------------------------------------------
    public void GetReceiptAndRecoup() {
        ISLog.i(TAG, "GetReceiptAndRecoup");
        ISLog.i(TAG, "ProductID = " + Constants.Product_ID);
        String Receipt = "";

        // If getPurchase or toString throws, for instance when the product is not owned, the
        // exception is logged and Receipt keeps its empty initial value for the check below.
        try{
            Receipt = MyInventory.getPurchase(Constants.Product_ID).toString();
        }catch (Exception e){
            ISLog.ex(TAG, "No this Receipt" + e);
        }


        if (CheckValue.checkValue(Receipt)) {
            ISLog.i(TAG, "Get Receipt");
            // Uses the same marker slicing as the purchase listener, so the text sent to
            // PaymentCheck has the same shape for recouped and fresh purchases.
            Receipt = Receipt.substring(Receipt.indexOf("PurchaseInfo(type:inapp):") + ("PurchaseInfo(type:inapp):").length(), Receipt.length());
            ISLog.i(TAG, "Receipt = " + Receipt);
            HttpControler.getInstance().PaymentCheck(Receipt);
            ISBillingActivity.this.finish();
        } else {
            ISLog.i(TAG, "User_No_Buy Start Clear Flag");
            ISBilling.getInstance().OnlyClearFlag();
            // With nothing to recoup, the flag is cleared and the host still receives
            // recoupSuccessCallback rather than an error.
            Constants.mBillingCallback.recoupSuccessCallback("無須補單");
            ISBillingActivity.this.finish();
        }
    }


    /**
     * Encrypts Constants.RECEIPT into the private file "Payment_Data_Receipt", then reads that
     * file back through Constants.UnityActivity and decrypts it into Constants.RECEIPT. A write or
     * read failure is only logged, and execution continues.
     */
    private void StartSaveReceipt() {
        String Text = "";
        byte[] Text_byte;
        ISLog.i(TAG, "StartSaveReceipt");

        // Write
        ISLog.i(TAG, "Start Write Receipt");
        try {
            FileOutputStream fos = openFileOutput("Payment_Data_" + "Receipt", Context.MODE_PRIVATE);
            Text_byte = Constants.RECEIPT.getBytes();
            fos.write(Encryption.Encrypt(Text_byte, "SDK12345"));
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Write Receipt : " + e);
        }

        // Read
        ISLog.i(TAG, "Start Read Receipt");
        try {
            FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_" + "Receipt");
            // The buffer is sized by available(), and the file is read with a single read call.
            byte[] fis_byte = new byte[fis.available()];
            fis.read(fis_byte);
            Text = new String(Encryption.Decrypt(fis_byte, "SDK12345"));
            Constants.RECEIPT = Text;
            ISLog.i(TAG, "Receipt = " + Text);
            fis.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Read Receipt : " + e);
        }
    }


    /**
     * Saves three values, in this order, to separate private files: PAY_USER_TOKEN, Product_ID and
     * Product_RecoupType. Each value is encrypted with the same key and read back for logging.
     * Every write and read has its own try, so one failure does not stop the remaining steps.
     */
    private void StartSaveProductIDAndToken() {
        String fis_string = "";
        byte[] fis_byte;
        ISLog.i(TAG, "StartSaveProductIDAndToken");
        // Write
        ISLog.i(TAG, "Start Write Token");
        try {
            // Uses Constants.UnityActivity instead of this activity for file access, so that
            // context must be set before any purchase starts.
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_" + "Token", Context.MODE_PRIVATE);
            fos.write(Encryption.Encrypt(Constants.PAY_USER_TOKEN.getBytes(), "SDK12345"));
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Write Token : " + e);
        }

        // Read
        ISLog.i(TAG, "Start Read Token");
        try {
            FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_" + "Token");
            fis_byte = new byte[fis.available()];
            fis.read(fis_byte);
            fis_string = new String(Encryption.Decrypt(fis_byte, "SDK12345"));
            ISLog.i(TAG, "Token read, length = " + fis_string.length());
            fis.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Read Token : " + e);
        }

        // Write
        ISLog.i(TAG, "Start Write ProductID");
        try {
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_" + "Product_ID", Context.MODE_PRIVATE);
            fos.write(Encryption.Encrypt(Constants.Product_ID.getBytes(), "SDK12345"));
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Write Product_ID : " + e);
        }

        // Read
        ISLog.i(TAG, "Start Read ProductID");
        try {
            FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_" + "Product_ID");
            fis_byte = new byte[fis.available()];
            fis.read(fis_byte);
            fis_string = new String(Encryption.Decrypt(fis_byte, "SDK12345"));
            ISLog.i(TAG, "Product_ID = " + fis_string);
            fis.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Read ProductID : " + e);
        }

        // Write
        ISLog.i(TAG, "Start Write Product RecoupType");
        try {
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_" + "Product_RecoupType", Context.MODE_PRIVATE);
            fos.write(Encryption.Encrypt(Constants.Product_RecoupType.getBytes(), "SDK12345"));
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Write Product_RecoupType : " + e);
        }

        // Read
        ISLog.i(TAG, "Start Read Product RecoupType");
        try {
            FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_" + "Product_RecoupType");
            fis_byte = new byte[fis.available()];
            fis.read(fis_byte);
            fis_string = new String(Encryption.Decrypt(fis_byte, "SDK12345"));
            ISLog.i(TAG, "Product RecoupType = " + fis_string);
            fis.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "Read ProductType : " + e);
        }
    }


    /**
     * Asks the billing service synchronously, through the static IabHelper.mService with API
     * version 3, for details of Constants.Product_ID only. It copies type, price and currency into
     * Constants. If the call throws, skuDetails stays the empty Bundle created above.
     */
    protected void GetPrice(){
        ISLog.i(TAG, "GetPrice");
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(Constants.Product_ID);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        // get the product details
        Bundle skuDetails = new Bundle();
        try {
            skuDetails = IabHelper.mService.getSkuDetails(3, getPackageName(), IabHelper.ITEM_TYPE_INAPP, querySkus);
        }catch (Exception e){
            ISLog.ex(TAG, "getSkuDetails : " + e);
        }

        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            // The price is reset first, so a parse failure inside the loop leaves it at 0.
            Constants.Product_Price = 0;
            try {
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String Product_sku = object.getString("productId");
                    Constants.Product_Type = object.getString("type");
                    // Drops "$" before parsing, so a price string of "$0.99" yields 0.99f. With a
                    // single ID in the query, the loop body runs once per returned entry, and the
                    // last entry's values win.
                    Constants.Product_Price = Float.parseFloat(object.getString("price").replace("$",""));
                    Constants.Product_Currency = object.getString("price_currency_code");
                    ISLog.i(TAG, "Product_sku = " + Product_sku);
                    ISLog.i(TAG, "Product_Type = " + Constants.Product_Type);
                    ISLog.i(TAG, "Product_Price = " + Constants.Product_Price);
                }

            } catch (Exception e) {
                ISLog.ex(TAG, "getPrice : " + e);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Lets the Adjust SDK track this activity's session; onPause below is its counterpart.
        Adjust.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        Adjust.onPause();
    }


}
