/*
 * Stand-in for Capacitor's com.getcapacitor.BridgeActivity, whose Android library Maven Central
 * does not serve. It keeps only what MainActivity calls: onCreate sets up a Bridge whose WebView,
 * with JavaScript enabled, is the activity's content view, and getBridge returns that bridge.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
