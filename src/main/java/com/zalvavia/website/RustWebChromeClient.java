/*
 * Shows a JavaScript prompt as a dialog with a text field holding the default value; OK confirms
 * the typed text, Cancel cancels the prompt.
 */
package com.zalvavia.website;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import unnamed.DialogClickHandler;

public final class RustWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText editText = new EditText(view.getContext());
        editText.setText(defaultValue);
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogClickHandler(editText, result))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                .setOnCancelListener(dialog -> result.cancel())
                .show();
        return true;
    }
}
