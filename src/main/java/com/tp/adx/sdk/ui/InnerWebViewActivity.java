/*
 * Builds its only view, a WebView with JavaScript on, in code and loads the URL from the launching
 * intent; nothing is restored from savedInstanceState, so a recreated activity loads the page
 * again.
 */
package com.tp.adx.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page whose URL comes in the extra "inner_adx_url".
 */
public class InnerWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the landing page's own links inside this web view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("inner_adx_url"));
    }
}
