/*
 * Builds the web view of the shell: its clients, the ipc JavaScript interface that carries calls to
 * the native core, and hands the view to the core, which loads the plugins and the start page.
 */
package com.zalvavia.website;

import android.os.Bundle;
import android.view.WindowManager;

import unnamed.CompatActivity;

public abstract class WryActivity extends CompatActivity {
    public abstract boolean isFullscreen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new RustWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setContentView(webView);
        Rust.onWebViewCreate(this, webView);
    }
}
