/*
 * Stand-in for the app's native core (the Rust side of the Tauri shell, not buildable here): loads
 * the plugins and the start page from the app's tauri.conf.json asset on a new web view, runs each
 * IPC message as a plugin command and answers by evaluating JavaScript on the web view.
 */
package com.zalvavia.website;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.tauri.deep_link.DeepLinkPlugin;
import app.tauri.plugin.ArgsMapper;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import com.zalvavia.facturacion.caja.ImpresoraPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.BackgroundTask;

public final class Rust {
    private static final Map<String, RustWebView> webViews = new HashMap<>();

    private Rust() {
    }

    public static void onWebViewCreate(Activity activity, RustWebView webView) {
        webViews.put(webView.getWebViewId(), webView);
        ArgsMapper mapper = mapper(webView);
        try (InputStream in = activity.getAssets().open("tauri.conf.json")) {
            JSONObject conf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject plugins = conf.optJSONObject("plugins");
            Plugin[] loaded = {new DeepLinkPlugin(activity), new ImpresoraPlugin(activity),
                    new ContactosPlugin(activity), new DictadoPlugin(activity), new EscanerPlugin(activity),
                    new SecretosPlugin(activity), new UbicacionPlugin(activity), new BiometriaPlugin(activity),
                    new BarraPlugin(activity)};
            String[] names = {"deep-link", "impresora", "contactos", "dictado", "escaner", "secretos", "ubicacion",
                    "biometria", "barra"};
            for (int i = 0; i < loaded.length; i++) {
                Object config = plugins == null ? null : plugins.opt(names[i]);
                PluginManager.instance.load(webView, names[i], loaded[i], config == null ? null : config.toString(), mapper);
            }
            webView.post(new BackgroundTask(webView, conf.getString("url"), Collections.emptyMap(), 8));
        } catch (Exception e) {
            throw new IllegalStateException("tauri.conf.json: " + e.getMessage(), e);
        }
    }

    /** message: {"cmd":"plugin:NAME|COMMAND","callback":N,"error":M,"payload":{...}}. */
    public static void ipc(String webViewId, String url, String message) {
        RustWebView webView = webViews.get(webViewId);
        try {
            JSONObject json = new JSONObject(message);
            String cmd = json.getString("cmd");
            int bar = cmd.indexOf('|');
            if (!cmd.startsWith("plugin:") || bar < 0) {
                throw new IllegalArgumentException("unknown command " + cmd);
            }
            long callback = json.getLong("callback");
            long error = json.getLong("error");
            JSONObject payload = json.optJSONObject("payload");
            Invoke invoke = new Invoke(payload == null ? "{}" : payload.toString(), mapper(webView),
                    (result, failure) -> answer(webView, failure == null ? callback : error,
                            failure == null ? result : failure));
            new Handler(Looper.getMainLooper()).post(() ->
                    PluginManager.instance.run(cmd.substring("plugin:".length(), bar), cmd.substring(bar + 1), invoke));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad IPC message: " + e.getMessage(), e);
        }
    }

    private static ArgsMapper mapper(RustWebView webView) {
        return new ArgsMapper(id -> new Channel(id, data -> answer(webView, id, data)));
    }

    private static void answer(RustWebView webView, long callback, JSObject data) {
        String script = "window['_" + callback + "'](" + data + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
