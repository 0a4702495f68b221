/*
 * Watches view intents, both the standard VIEW action and the ARC variant, once at load and again
 * for each later intent. A URL that matches one of the configured mobile rules is stored in
 * currentUrl and pushed as {url} on the JS event channel, if one is registered. getCurrent returns
 * the last stored URL and setEventHandler installs the channel. Config is loaded only in load, so
 * matchesAppLink rejects every URL before then. A link that arrives before setEventHandler is not
 * sent, but getCurrent can still read it.
 */
package app.tauri.deep_link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PatternMatcher;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

@TauriPlugin
public final class DeepLinkPlugin extends Plugin {
    public final Activity activity;
    public Channel eventChannel;
    public PluginConfig config;
    /**
     * Last accepted link, replaced by each newer match; null until the first one arrives.
     */
    public String currentUrl;

    public DeepLinkPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override // app.tauri.plugin.Plugin
    public final void load(WebView webView) {
        // Must run before any matching, because matchesAppLink returns false while config is null.
        this.config = getConfig(PluginConfig.class);
        // Handles the intent that started the activity, so a link used to launch the app is also
        // caught.
        Intent intent = this.activity.getIntent();
        String action = intent.getAction();
        if (Intrinsics.areEqual(action, "android.intent.action.VIEW") || Intrinsics.areEqual(action, "org.chromium.arc.intent.action.VIEW")) {
            if (intent.getData() != null) {
                String uri = String.valueOf(intent.getData());
                if (matchesAppLink(uri)) {
                    this.currentUrl = uri;
                    JSObject event = new JSObject();
                    event.put("url", this.currentUrl);
                    Channel channel = this.eventChannel;
                    // Without a registered channel the event is dropped, but currentUrl is already
                    // set for getCurrent.
                    if (channel != null) {
                        channel.send(event);
                    }
                }
            }
        }
    }

    @Override // app.tauri.plugin.Plugin
    public final void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (Intrinsics.areEqual(action, "android.intent.action.VIEW") || Intrinsics.areEqual(action, "org.chromium.arc.intent.action.VIEW")) {
            if (intent.getData() != null) {
                String uri = String.valueOf(intent.getData());
                if (matchesAppLink(uri)) {
                    this.currentUrl = uri;
                    JSObject event = new JSObject();
                    event.put("url", this.currentUrl);
                    Channel channel = this.eventChannel;
                    if (channel != null) {
                        channel.send(event);
                    }
                }
            }
        }
    }

    @Command
    public final void getCurrent(Invoke invoke) {
        JSObject result = new JSObject();
        // The url field is null when no matching link has been seen yet.
        result.put("url", this.currentUrl);
        invoke.resolve(result);
    }

    // Returns true when the URL matches one of the configured mobile domains.
    public final boolean matchesAppLink(String url) {
        Uri uri;
        PluginConfig pluginConfig = this.config;
        // With no rules configured, or before load has read the config, no URL is treated as an app
        // link.
        if (pluginConfig == null || pluginConfig.getMobile().isEmpty()) {
            return false;
        }
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        // A URI without a scheme, such as a relative path, never matches.
        if (scheme == null) {
            return false;
        }
        String host = uri.getHost();
        String path = uri.getPath();
        // A null path becomes "", so only an empty exact entry, a matching pattern, an empty
        // prefix or suffix, or a rule with no path lists can accept it.
        if (path == null) {
            path = "";
        }
        for (AssociatedDomain associatedDomain : pluginConfig.getMobile()) {
            if (associatedDomain.getScheme().isEmpty()) {
                continue;
            } else {
                Iterator<String> it = associatedDomain.getScheme().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (StringsKt.equals(it.next(), scheme, true)) {
                        // A host mismatch leaves the scheme loop and moves on to the next rule.
                        if (associatedDomain.getHost() != null && !StringsKt.equals(host, associatedDomain.getHost(), true)) {
                            break;
                        } else if (!associatedDomain.getPath().isEmpty()) {
                            List<String> path2 = associatedDomain.getPath();
                            if (!path2.isEmpty()) {
                                for (String exact : path2) {
                                    if (Intrinsics.areEqual(exact, path)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        if (!associatedDomain.getPathPattern().isEmpty()) {
                            List<String> pathPattern = associatedDomain.getPathPattern();
                            if (!pathPattern.isEmpty()) {
                                Iterator<String> patterns = pathPattern.iterator();
                                while (patterns.hasNext()) {
                                    String pattern = patterns.next();
                                    boolean matches;
                                    try {
                                        // A pattern that fails to build counts as no match
                                        // instead of aborting the search.
                                        matches = new PatternMatcher(pattern, PatternMatcher.PATTERN_SIMPLE_GLOB).match(path);
                                    } catch (Exception e) {
                                        matches = false;
                                    }
                                    if (matches) {
                                        return true;
                                    }
                                }
                            }
                        }
                        if (!associatedDomain.getPathPrefix().isEmpty()) {
                            List<String> pathPrefix = associatedDomain.getPathPrefix();
                            if (!pathPrefix.isEmpty()) {
                                for (String prefix : pathPrefix) {
                                    // This is a plain string prefix, so "/app" also accepts
                                    // "/apple".
                                    if (path.startsWith(prefix)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        if (!associatedDomain.getPathSuffix().isEmpty()) {
                            List<String> pathSuffix = associatedDomain.getPathSuffix();
                            if (!pathSuffix.isEmpty()) {
                                for (String suffix : pathSuffix) {
                                    if (path.endsWith(suffix)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        // A rule with no path constraints accepts any path once its scheme and
                        // host match.
                        if (associatedDomain.getPath().isEmpty() && associatedDomain.getPathPattern().isEmpty() && associatedDomain.getPathPrefix().isEmpty() && associatedDomain.getPathSuffix().isEmpty()) {
                            return true;
                        }
                        // The rule had path constraints and none of them matched; the remaining
                        // schemes would repeat the same checks, so the loop moves on to the next
                        // rule.
                        break;
                    }
                }
            }
        }
        return false;
    }

    @Command
    public final void setEventHandler(Invoke invoke) {
        // Replaces any earlier channel; getHandler fails if the call carried no handler, and in
        // that case the call is not completed here.
        this.eventChannel = invoke.parseArgs(SetEventHandlerArgs.class).getHandler();
        invoke.resolve();
    }
}
