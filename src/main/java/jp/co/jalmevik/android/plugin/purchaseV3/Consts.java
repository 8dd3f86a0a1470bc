/*
 * Request code passed to IabHelper when launching a purchase flow.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

public class Consts {
    public static final int RC_REQUEST = 10001;
}
