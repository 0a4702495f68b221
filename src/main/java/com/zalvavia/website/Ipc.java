/*
 * Registered as a JavaScript interface; postMessage forwards each message to Rust.ipc together
 * with the web view id and the client's url.
 */
package com.zalvavia.website;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient client;

    public Ipc(RustWebView webView, RustWebViewClient client) {
        this.webView = webView;
        this.client = client;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        // Null messages are dropped.
        if (message != null) {
            Rust.ipc(webView.getWebViewId(), client.url, message);
        }
    }
}
