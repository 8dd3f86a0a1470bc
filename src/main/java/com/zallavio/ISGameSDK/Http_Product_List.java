/*
 * Downloads the product catalogue with a GET and turns it into the SDK's product tables, then
 * starts the billing side. doInBackground parses the first response line into
 * Constants.Product_List, which maps each product id to its consumable flag, and into
 * Constants.Client_Product_List, the comma-joined ids. onPostExecute passes the id list to the
 * billing callback, runs the recoup check and marks billing set up. Failures are only logged, so
 * onPostExecute runs whether or not the download worked.
 */
package com.zallavio.ISGameSDK;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class Http_Product_List extends AsyncTask<String, Integer, String> {
    private static final String TAG = "Http_Product_List";

    public Http_Product_List() {
    }

    @Override
    protected String  doInBackground(String... params) {
        ISLog.i(TAG, "doInBackground");

        return doTranslate();
    }

    @Override
    protected void onPostExecute(String result) {
        ISLog.i(TAG, "onPostExecute");

        // The callback gets the ids with the trailing comma already removed by doTranslate, for
        // example "gem1,gem2".
        Constants.mBillingCallback.getProductListCallback(Constants.Client_Product_List);

        ISBilling.getInstance().CheckRecoup();

        //sdk 回應  client初始化
        Constants.InitBillingCheck = true;
        ISGame_EventController.trackInitEvent();

        ISLog.i(TAG, "Callback Done");
    }

    private String doTranslate() {
        ISLog.i(TAG, "doTranslate");

        HttpURLConnection conn = null;
        try {
            // Thread.interrupted clears the flag, and the thrown exception lands in the catch, so
            // a cancelled task skips the download and the parsing.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }


            URL url = new URL(Constants.ISG_PID_URL );
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.connect();

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }


            BufferedReader mbuf = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // Only the first line is parsed, so the whole catalogue must come on one line.
            String res = mbuf.readLine();
            mbuf.close();

            ISLog.i(TAG, res);

            String[] Json_Array = res.split(",");

            String Key = "";
            String Value;

            Constants.Client_Product_List = "";
            Constants.Product_List = new HashMap<String,String>();

            for( int i = 0; i< Json_Array.length; i++  ){
                Json_Array[i] = Json_Array[i]
                        .replace("\"", "")
                        .replace("{", "")
                        .replace("}", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace(" ", "");

                // Splitting on commas only pairs up when each object holds exactly productId and
                // then consumable. For example, [{"productId":"gem1","consumable":"true"}] splits
                // into two pieces, which are stripped to productId:gem1 and consumable:true. The
                // even index then gives the key gem1 and the odd index gives the value true.
                if (i % 2 == 0) {
                    Key = Json_Array[i].substring(
                                       Json_Array[i].indexOf("productId:") +
                                       "productId:" .length(),
                                       Json_Array[i].length());
                    Constants.Client_Product_List += Key;
                    Constants.Client_Product_List += ",";

                } else {
                    Value = Json_Array[i].substring((Json_Array[i].indexOf("consumable:") +
                            "consumable:".length()),
                            Json_Array[i].length());

                    Constants.Product_List.put(Key, Value);
                }
            }

            ISLog.i(TAG, "ProductListString = " + Constants.Client_Product_List);
            ISLog.i(TAG, "Get Product List Done");

        }catch ( Exception e ){
            ISLog.ex(TAG,  "BufferedReader  : " + e);

        }  finally {
            if (conn != null) conn.disconnect();
        }

        try{
            // Drops the trailing comma. On an empty list substring(0, -1) throws, and the catch
            // only logs it.
            Constants.Client_Product_List = Constants.Client_Product_List.substring(0, Constants.Client_Product_List.length()-1);
            ISLog.i(TAG, "Client_Product_List = " + Constants.Client_Product_List );

        } catch ( Exception e ){
            ISLog.ex(TAG,  "Client_Product_List : " + e);
        }

        // The return value is never used; the results travel through Constants.
        return "";

    }
}
