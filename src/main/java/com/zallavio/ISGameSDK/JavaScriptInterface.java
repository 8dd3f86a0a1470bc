/*
 * A singleton that holds one WebView so it can be destroyed later. Only the first createInstance
 * call stores a WebView; later calls return the same instance and ignore their arguments.
 */
package com.zallavio.ISGameSDK;

import android.content.Context;
import android.webkit.WebView;

class JavaScriptInterface
{

    private static JavaScriptInterface instance;
    private static WebView iWebView = null;
    public static JavaScriptInterface createInstance(Context aContext, WebView mWebView) {
        if (instance == null) {
            instance = new JavaScriptInterface(aContext,mWebView);
        }
        return instance;
    }
    private JavaScriptInterface(Context aContext, WebView mWebView) {
        iWebView = mWebView;
    }

    public void dissmissWebView(){
        iWebView.destroy();
    }

}
