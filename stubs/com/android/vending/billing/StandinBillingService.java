// Stand-in for Google Play's in-app billing service; see the class comment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (v3), which is not rebuilt here. It answers as
 * an unpaid user: billing supported, sku details from the stand-in catalogue (stubs/catalogue.json),
 * no owned purchases, and getBuyIntent answers 1 (user canceled). Only a test may set {@link #paid}:
 * then getBuyIntent records the purchase as owned and hands out a buy intent whose result data is
 * that purchase, for the test to deliver as the activity result; consumePurchase removes it. A test
 * may also set {@link #signingKey}: purchases are then signed with it (SHA1withRSA, Base64), as Play
 * signs them with the app's key, else their signature is empty.
 */
public class StandinBillingService extends IInAppBillingService.Stub {
    /** Set by tests only: the user pays for what is bought. */
    public boolean paid;
    /** Set by tests only: the private key of the app's billing key pair. */
    public PrivateKey signingKey;

    private final Context context;
    /** purchaseToken -> purchase data (JSON), for the owned, unconsumed purchases. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    public StandinBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = product(sku);
            if (product != null) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
                        + ",\"title\":" + JSONObject.quote(product.optString("title"))
                        + ",\"price\":" + JSONObject.quote("$" + product.optString("price")) + ",\"price_currency_code\":\"USD\"}");
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!paid) {
            return response(1);
        }
        if (product(sku) == null) {
            return response(4);
        }
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("productId").equals(sku)) {
                return response(7);
            }
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, purchase);
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, owned.size(), buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private String sign(String data) {
        if (signingKey == null) {
            return "";
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The catalogue entry for that product id, or null. */
    private static JSONObject product(String sku) {
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), "UTF-8"));
            for (int i = 0; i < catalogue.length(); i++) {
                if (catalogue.getJSONObject(i).optString("productId").equals(sku)) {
                    return catalogue.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            System.out.println("StandinBillingService: no catalogue: " + e);
        }
        return null;
    }
}
