/*
 * Stand-in for Capacitor's com.getcapacitor.Bridge, whose Android library Maven Central does not
 * serve. It only holds the WebView that the page runs in, which is all MainActivity reaches.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
