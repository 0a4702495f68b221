package com.zalvavia.website;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity and posts IPC messages the way the page does. */
final class App {
    final MainActivity activity;
    final RustWebView webView;

    App() {
        this(null);
    }

    App(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = find();
    }

    private RustWebView find() {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (RustWebView) content.getChildAt(0);
    }

    /** Posts plugin:cmd with payload and waits for its answer: the answer's JSON, with "error" true on a rejection. */
    JSONObject call(String cmd, String payload) throws Exception {
        return answer(send(cmd, payload));
    }

    /** Posts plugin:cmd with payload without waiting; returns the script to pass to answer. */
    String send(String cmd, String payload) {
        ShadowWebView shadow = shadowOf(webView);
        String before = shadow.getLastEvaluatedJavascript();
        ((Ipc) shadow.getJavascriptInterface("ipc")).postMessage(
                "{\"cmd\":\"plugin:" + cmd + "\",\"callback\":1,\"error\":2,\"payload\":" + payload + "}");
        return before;
    }

    /** Waits up to 10 s for a script other than before; returns its JSON argument. */
    JSONObject answer(String before) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && script != before) {
                JSONObject json = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                if (script.startsWith("window['_2']")) {
                    json.put("error", true);
                }
                return json;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }
}
