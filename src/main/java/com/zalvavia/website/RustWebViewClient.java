/*
 * Records the page that the web view loads, which goes with each IPC message.
 */
package com.zalvavia.website;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RustWebViewClient extends WebViewClient {
    public volatile String url;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.url = url;
    }
}
