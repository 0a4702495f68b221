/*
 * Stand-in for the Tauri Android runtime (not served by any registry here): the base of every plugin,
 * with its lifecycle hooks, its permission aliases and activity results.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private final Activity owner;
    public PluginHandle handle;

    public Plugin(Activity activity) {
        owner = activity;
    }

    /** Called once the plugin is loaded on a web view. */
    public void load(WebView webView) {
    }

    /** Called with each new intent of the activity. */
    public void onNewIntent(Intent intent) {
    }

    /** Called when the activity pauses. */
    public void onPause() {
    }

    public PermissionState getPermissionState(String alias) {
        return getPermissionStates().get(alias);
    }

    /** The plugin's config in tauri.conf.json, read into type. */
    public <T> T getConfig(Class<T> type) {
        return handle.jsonMapper.parse(type, handle.config);
    }

    /** Each alias of the class's @TauriPlugin, GRANTED only when all its permissions are. */
    public Map<String, PermissionState> getPermissionStates() {
        Map<String, PermissionState> states = new LinkedHashMap<>();
        for (Permission permission : getClass().getAnnotation(TauriPlugin.class).permissions()) {
            PermissionState state = PermissionState.GRANTED;
            for (String name : permission.strings()) {
                if (owner.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    state = !PluginManager.asked.contains(name) ? PermissionState.PROMPT
                            : owner.shouldShowRequestPermissionRationale(name) ? PermissionState.PROMPT_WITH_RATIONALE
                            : PermissionState.DENIED;
                    break;
                }
            }
            states.put(permission.alias(), state);
        }
        return states;
    }

    /** Asks for the alias's permissions; the answer reaches the @PermissionCallback method named callback. */
    public void requestPermissionForAlias(String alias, Invoke invoke, String callback) {
        requestPermissionForAliases(new String[]{alias}, invoke, callback);
    }

    public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callback) {
        List<String> names = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(TauriPlugin.class).permissions()) {
            for (String alias : aliases) {
                if (alias.equals(permission.alias())) {
                    names.addAll(List.of(permission.strings()));
                }
            }
        }
        PluginManager.instance.request(owner, this, invoke, callback, names.toArray(new String[0]));
    }

    /** Starts intent for a result, which reaches the class's @ActivityCallback method. */
    public void startActivityForResult(Invoke invoke, Intent intent) {
        PluginManager.instance.startForResult(owner, this, invoke, intent);
    }
}
