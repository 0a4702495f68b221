/*
 * Tests the deep-link plugin. A link that launches the activity is returned by getCurrent, a later
 * link reaches the registered channel as an evaluated script, and a link that matches no rule
 * leaves the current link unchanged. The second test loads a config with two host rules and checks
 * matchesAppLink against each kind of path rule, the scheme, the host and a bare path.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.tauri.deep_link.DeepLinkPlugin;
import app.tauri.deep_link.PluginConfig;
import app.tauri.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launchAndLaterLinksReachGetCurrentAndTheChannel() throws Exception {
        // The launch intent is read in onCreate, so getCurrent sees it without any call to
        // onNewIntent.
        App app = new App(view("https://caja.zalvavia.com/caja/ticket/1"));
        assertEquals("https://caja.zalvavia.com/caja/ticket/1", app.call("deep-link|getCurrent", "{}").getString("url"));

        app.call("deep-link|setEventHandler", "{\"handler\":\"__CHANNEL__:7\"}");
        // Read after the handler is set, so answer waits for the script the next link produces and
        // not for setEventHandler's own reply.
        String before = shadowOf(app.webView).getLastEvaluatedJavascript();
        app.activity.onNewIntent(view("https://caja.zalvavia.com/caja/2"));
        assertEquals("https://caja.zalvavia.com/caja/2", app.answer(before).getString("url"));

        // A link outside the rules leaves the current one.
        app.activity.onNewIntent(view("https://otro.example/caja/3"));
        assertEquals("https://caja.zalvavia.com/caja/2", app.call("deep-link|getCurrent", "{}").getString("url"));
    }

    @Test
    public void matchesAppLinkRules() throws Exception {
        new App();
        DeepLinkPlugin plugin = (DeepLinkPlugin) PluginManager.plugins.get("deep-link").instance;
        // The config is replaced by parsing JSON through the plugin's own mapper, so the rules
        // below are the only ones in force.
        plugin.config = plugin.handle.jsonMapper.parse(PluginConfig.class, new JSONObject().put("mobile", new org.json.JSONArray()
                .put(new JSONObject("{\"host\":\"a.com\",\"path\":[\"/exacto\"],\"pathPattern\":[\"/p/.*/x\"],"
                        + "\"pathPrefix\":[\"/pre\"],\"pathSuffix\":[\".pdf\"]}"))
                .put(new JSONObject("{\"host\":\"b.com\",\"scheme\":[\"caja\"]}"))).toString());
        assertTrue(plugin.matchesAppLink("https://a.com/exacto"));
        // Host comparison ignores case, and .* in the pattern covers the segment 1.
        assertTrue(plugin.matchesAppLink("http://A.COM/p/1/x"));
        assertTrue(plugin.matchesAppLink("https://a.com/prefijo"));
        assertTrue(plugin.matchesAppLink("https://a.com/doc/f.pdf"));
        // b.com lists only the caja scheme and no path rule, so any path matches under caja, while
        // https to b.com fails below.
        assertTrue(plugin.matchesAppLink("caja://b.com/lo/que/sea"));
        assertFalse(plugin.matchesAppLink("https://a.com/otro"));
        assertFalse(plugin.matchesAppLink("https://c.com/exacto"));
        assertFalse(plugin.matchesAppLink("https://b.com/x"));
        // Without a scheme list, a.com accepts http and https but not ftp, and a bare path with no
        // host matches nothing.
        assertFalse(plugin.matchesAppLink("ftp://a.com/exacto"));
        assertFalse(plugin.matchesAppLink("/exacto"));
    }
}
