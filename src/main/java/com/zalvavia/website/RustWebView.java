/*
 * The shell's web view, known to the native core by its id.
 */
package com.zalvavia.website;

import android.content.Context;
import android.webkit.WebView;

public final class RustWebView extends WebView {
    private final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
    }

    public final String getWebViewId() {
        return id;
    }
}
