/*
 * Answers each link the page follows by calling loadUrl on that same view and returning true,
 * which tells the WebView the load is already handled.
 */
package com.melvofen.globehydrology.util;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links a page opens inside its own WebView instead of handing them to a browser.
 */
public class HelloWebViewClient extends WebViewClient {

    public HelloWebViewClient(Context context) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
