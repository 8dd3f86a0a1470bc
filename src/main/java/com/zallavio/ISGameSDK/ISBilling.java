/*
 * Drives in-app purchases and the recovery of stored purchases ("recoup"), keeping all state in
 * static Constants fields rather than in the instance. StartBuy checks the id and asks
 * HttpControler for a payment token, and the StartGoogle methods open ISBillingActivity.
 * CheckConsume, CheckClearFlag, ClearFlag and PurchaseError then settle the outcome.
 * Constants.Recoup_Receipt, set by StartRecoup and cleared by StartBuy, decides whether results go
 * to the recoup callbacks or the buy callbacks.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ISBilling  {

    private static final String TAG = "ISBilling";

    private static ISBilling instance = null;




        public static ISBilling getInstance(){
        if( instance == null ){
            instance = new ISBilling();
        }

        return instance;
    }



    public void CheckRecoup() {
        ISLog.i(TAG, "CheckRecoup");

            ISLog.i(TAG, "Start Read Product_ID");
            // Each saved field is decrypted with Encryption.Decrypt under the same fixed key. Each
            // read has its own try, so a missing file only logs and leaves that field as it was.
            try {
                FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_Product_ID");
                byte[] fis_byte = new byte[fis.available()];
                fis.read(fis_byte);
                Constants.Product_ID = new String(Encryption.Decrypt(fis_byte, "SDK12345"));
                ISLog.i(TAG, "Product_ID = " + Constants.Product_ID);
                fis.close();
            } catch (Exception e) {
                ISLog.ex(TAG, "Read Product_ID : " + e);
            }

            try {
                FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_Product_RecoupType");
                byte[] fis_byte = new byte[fis.available()];
                fis.read(fis_byte);
                Constants.Product_RecoupType = new String(Encryption.Decrypt(fis_byte, "SDK12345"));
                ISLog.i(TAG, "Product RecoupType = " + Constants.Product_RecoupType );
                fis.close();
            } catch (Exception e) {
                ISLog.ex(TAG, "Read Product RecoupType : " + e);
            }

            ISLog.i(TAG, "Start Read Token");
            // The check on the stored Product_ID decides the branch. If it passes, the token is
            // read and StartRecoup runs. If not, the recoup callback reports success with a "no
            // recoup needed" message.
            if(CheckValue.checkValue(Constants.Product_ID)){
                try {
                    FileInputStream fis = Constants.UnityActivity.openFileInput("Payment_Data_Token");
                    byte[] fis_byte = new byte[fis.available()];
                    fis.read(fis_byte);
                    Constants.PAY_USER_TOKEN = new String (Encryption.Decrypt(fis_byte,"SDK12345"));
                    ISLog.i(TAG, "Token read");
                    fis.close();
                } catch (Exception e) {
                    ISLog.ex(TAG, "Read Token : " + e);
                }

                StartRecoup();
            }
            else{
                ISLog.i(TAG, "無需補單");
                Constants.mBillingCallback.recoupSuccessCallback("無需補單");
            }
    }

    protected  void StartRecoup() {
        ISLog.i(TAG, "StartRecoup");
        // Setting Recoup_Receipt first makes ClearFlag and PurchaseError report to the recoup
        // callbacks. A receipt already held in Constants.RECEIPT goes straight to the payment
        // check; otherwise ISBillingActivity is asked for one.
        Constants.Recoup_Receipt = true ;

        if (CheckValue.checkValue(Constants.RECEIPT)) {
            HttpControler.getInstance().PaymentCheck(Constants.RECEIPT);
            ISLog.i(TAG, "傳送Receipt 至Payment Server");
        } else {
            StartGoogleGetReceipt();
            ISLog.i(TAG, "向Google Play索取Receipt ，傳送Receipt至Payment Server");
        }
    }

    protected String GetProduct_RecoupType() {
        ISLog.i(TAG, "GetProductType");

        ISLog.i(TAG, "Product_List = " + Constants.Product_List );
        ISLog.i(TAG, "Product_ID = " + Constants.Product_ID );

        try {
            // HashMap.get returns null for an id that is not in the list, and that null is stored
            // and returned. Only a lookup that throws, such as on an unset map, leads to "".
            Constants.Product_RecoupType =Constants.Product_List.get(Constants.Product_ID);

            ISLog.i(TAG, "Product_Type = " + Constants.Product_RecoupType );

            return Constants.Product_RecoupType;

        } catch (Exception e) {
            ISLog.ex(TAG, "No this Product ID in Product List : " + e);
        }

        return  "";
    }

    public void StartBuy(String product_id , String hash) {
        ISLog.i(TAG, "StartBuy");

        ISLog.i(TAG, "Product_ID = " + product_id  + " ,Hash = " + hash);
        // Clearing the recoup flag sends this purchase's outcome to the buy callbacks. Product_ID
        // is set before CheckProductID and GetProduct_RecoupType read it.
        Constants.Recoup_Receipt = false;

        Constants.Product_ID = product_id;

        // An id missing from the downloaded list fails at once and clears the static fields,
        // without any network call.
        if(CheckProductID()){
            GetProduct_RecoupType();
            HttpControler.getInstance().GetPaymentToken(hash);
        }else{
            Constants.mBillingCallback.buyProductErrorCallback("ProductID 錯誤");
            ClearStaticData();
        }
    }



    //////////////////////////////////////////////////////////////////Google Payment part


    protected void StartGoogleGetReceipt() {
        ISLog.i(TAG, "StartGoogleGetReceipt");

        // The three StartGoogle methods differ only in the "action" extra ("get", "buy" or
        // "consume") passed to ISBillingActivity.
        Intent _intent = new Intent();
        _intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISBillingActivity");
        _intent.putExtra("action", "get");
        Constants.UnityActivity.startActivity(_intent);
    }

    protected void StartGoogleBuy() {
        ISLog.i(TAG, "StartGoogleBuy");
        ISLog.i(TAG, "Product_ID = " + Constants.Product_ID);

        Intent _intent = new Intent();
        _intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISBillingActivity");
        _intent.putExtra("action", "buy");
        Constants.UnityActivity.startActivity(_intent);

    }

    public void StartGoogleConsume() {
        ISLog.i(TAG, "StartGoogleConsume");

        Intent _intent = new Intent();
        _intent.setClassName(Constants.UnityActivity, "com.zallavio.ISGameSDK.ISBillingActivity");
        _intent.putExtra("action", "consume");
        Constants.UnityActivity.startActivity(_intent);



    }

    public void StartGoogleConsume(String productId) {
        Constants.Test_Product_Consume = true;
        Constants.Product_ID = productId;
        StartGoogleConsume();

    }


    protected void CheckConsume() {
        ISLog.i(TAG, "CheckConsume");

        ISLog.i(TAG, "Product_RecoupType = " + Constants.Product_RecoupType);

        // Product_RecoupType holds the consumable value from the product list. Only "true" leads
        // to a consume; anything else, including "" or null, goes straight to CheckClearFlag.
        if ("true".equals(Constants.Product_RecoupType)) {
            StartGoogleConsume();

        } else {
            CheckClearFlag();
        }

    }

    protected void CheckClearFlag() {
        ISLog.i(TAG, "CheckClearFlag");

        ISLog.i(TAG, "CheckMsg_Del_Receipt = " + Constants.CheckMsg_Del_Receipt);
        // Only "true" counts as success. "false" and any other value, including "" after
        // ClearStaticData, end in PurchaseError.
        if ("true".equals(Constants.CheckMsg_Del_Receipt)) {
            ClearFlag();
        } else if ("false".equals(Constants.CheckMsg_Del_Receipt)) {
            ISLog.i(TAG, "NO Need Delete Payment Data");
            ISBilling.getInstance().PurchaseError();
        } else {
            ISLog.i(TAG, "Del_Receipt Error");
            ISBilling.getInstance().PurchaseError();
        }
    }

    protected void ClearFlag() {
        ISLog.i(TAG, "ClearFlag");

        ISLog.i(TAG, "Start Remove All Payment Data");
        // Both callbacks get "code : msg"; for example, code "0" and msg "OK" give "0 : OK". On
        // the buy path the billing event is tracked before OnlyClearFlag resets the price, order
        // id and product id.
        if(Constants.Recoup_Receipt){
            Constants.Recoup_Receipt = false ;
            Constants.mBillingCallback.recoupSuccessCallback(Constants.CheckMsg_msg_code + " : " + Constants.CheckMsg_msg);
        }
        else{
            Constants.mBillingCallback.buyProductSuccessCallback(Constants.CheckMsg_msg_code + " : " + Constants.CheckMsg_msg);
            ISGame_EventController.trackBillingEvent();
        }

        OnlyClearFlag();
    }


    protected void OnlyClearFlag() {
        ISLog.i(TAG, "OnlyClearFlag");

        ISLog.i(TAG, "Start Remove All Payment Data");

        // Opening a file with MODE_PRIVATE and closing it at once leaves it empty. Each file has
        // its own try, so one failure does not stop the rest.
        try {
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_Product_ID", Context.MODE_PRIVATE);
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "No Product ID :" + e);
        }

        try {
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_Product_RecoupType", Context.MODE_PRIVATE);
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "No Product RecoupType :" + e);
        }

        try {
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_Token", Context.MODE_PRIVATE);
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "No Token:" + e);
        }

        try {
            FileOutputStream fos = Constants.UnityActivity.openFileOutput("Payment_Data_Receipt", Context.MODE_PRIVATE);
            fos.close();
        } catch (Exception e) {
            ISLog.ex(TAG, "No Receipt :" + e);
        }
        ClearStaticData();
    }


    protected void PurchaseError(){
        ISLog.i(TAG, "PurchaseError");
        ISLog.i(TAG, "Recoup_Receipt = " + Constants.Recoup_Receipt);

        if(Constants.Recoup_Receipt){
            Constants.mBillingCallback.recoupErrorCallback(Constants.CheckMsg_msg_code + " : " + Constants.CheckMsg_msg);
        }
        else{
            Constants.mBillingCallback.buyProductErrorCallback(Constants.CheckMsg_msg_code + " : " + Constants.CheckMsg_msg);
        }

        // When the server asked for the receipt to be deleted, the saved files are emptied as
        // well. Otherwise they stay for a later CheckRecoup, and only the static fields are
        // cleared.
        if("true".equals(Constants.CheckMsg_Del_Receipt)){
            OnlyClearFlag();
        }
        else {
            ClearStaticData();
        }
    }

    protected void PurchaseError(String msg){
        ISLog.i(TAG, "PurchaseError :  msg = " + msg);

        // Unlike the no-argument form, this always keeps the saved files and clears only the
        // static fields.
        if(Constants.Recoup_Receipt){
            Constants.mBillingCallback.recoupErrorCallback(msg);
        }
        else{
            Constants.mBillingCallback.buyProductErrorCallback(msg);
        }
        ClearStaticData();
    }

    protected void ClearStaticData(){
        ISLog.i(TAG, "ClearStaticData");
        // Resets only the per-purchase fields; Recoup_Receipt, RECEIPT, Product_Currency and
        // Product_List keep their values.
        Constants.Product_ID ="";
        Constants.Product_Order_ID = "";
        Constants.Product_Price = 0 ;
        Constants.Product_RecoupType = "";
        Constants.PAY_USER_TOKEN = "";

        Constants.CheckMsg_msg_code = "";
        Constants.CheckMsg_msg = "";
        Constants.CheckMsg_Del_Receipt = "";
    }

    protected boolean CheckProductID(){
        ISLog.i(TAG, "CheckProductID");
        String ProductIDCheck = "";

        try{
            // The result depends on the value the downloaded list maps the current Product_ID to,
            // as judged by CheckValue.checkValue.
            ProductIDCheck = Constants.Product_List.get(Constants.Product_ID);
        }catch(Exception e ){
            ISLog.ex(TAG, "CheckProductID : " + e);
        }

        ISLog.i(TAG, "ProductIDCheck = " + CheckValue.checkValue(ProductIDCheck));
        return CheckValue.checkValue(ProductIDCheck);
    }
}
