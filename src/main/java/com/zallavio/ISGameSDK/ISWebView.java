package com.zallavio.ISGameSDK;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the platform's terms and privacy pages in a WebView dialog.
 */
class ISWebView {
	private static final String TAG = "ISWebView";
	private static ISWebView instance;
	private Context mContext;

	private ISWebView(Context context) {
		mContext = context;
	}

	/**
	 * The dialog is shown over the activity of the latest call.
	 */
	public static ISWebView getIntance(Context context) {
		if (instance == null) {
			instance = new ISWebView(context);
		}
		instance.mContext = context;
		return instance;
	}

	public void showProvisionPage(String url) {
		ISLog.i(TAG, "showProvisionPage : " + url);
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(JavaScriptInterface.createInstance(mContext, webView), "ISGame");
		// Links stay inside the dialog.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView);
		dialog.show();
	}
}
