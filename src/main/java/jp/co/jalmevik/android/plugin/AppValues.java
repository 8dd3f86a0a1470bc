/*
 * Shared constants: the app server's host and its http and https base URLs, the OAuth consumer key
 * and secret that OAuth signs requests with, and the Unity object and method names for purchase
 * and low-memory callbacks.
 */
package jp.co.jalmevik.android.plugin;

/**
 * アプリ共通の定数
 */
public final class AppValues {
	// trueの時だけLogUtil.d/vを出力
	public static final boolean DEBUG_MODE = false;

	public static final String PACKAGE_NAME = "jp.co.jalmevik.android.plugin";

	// アプリサーバー
	public static final String DOMAIN = "app.jalmevik.example";
	/**
	 * Both base URLs are built from DOMAIN, so changing DOMAIN moves both.
	 */
	public static final String TOP_URL = "http://" + DOMAIN;
	public static final String TOP_SSL_URL = "https://" + DOMAIN;

	// OAuth (HttpRequestの Authorization ヘッダ)
	public static final String OAUTH_CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String OAUTH_CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	// Unityのオブジェクト名とメソッド名
	public static final String UNITY_PURCHASE_OBJECT_NAME = "PurchaseManager";
	public static final String PURCHASE_CALLBACK = "OnPurchaseResult";
	public static final String PURCHASE_PRODUCTLIST_CALLBACK = "OnProductList";
	public static final String UNITY_MEMORYALERT_OBJECT_NAME = "MemoryAlert";
	public static final String ALERT_LOW_MEMORY_CALLBACK = "OnLowMemory";
}
