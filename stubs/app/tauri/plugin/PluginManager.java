/*
 * Stand-in for the Tauri Android runtime (not served by any registry here): keeps the live
 * activities and the loaded plugins, runs commands by name and routes permission and activity
 * results to the plugin methods that wait for them.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import unnamed.CompatActivity;

public final class PluginManager {
    public static final PluginManager instance = new PluginManager();
    /** Live activities, in the order they were created. */
    public static final LinkedHashMap<Activity, Boolean> activities = new LinkedHashMap<>();
    /** The current activity. */
    public static CompatActivity current;
    /** Loaded plugins by name. */
    public static final LinkedHashMap<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** Permissions asked for at least once, so that a refusal reads as DENIED rather than PROMPT. */
    static final Set<String> asked = new HashSet<>();

    /** Waiting requests by request code: plugin, invoke and callback name. */
    private final Map<Integer, Object[]> pending = new HashMap<>();
    private int nextRequest = 1;

    /** Registers a created activity, which becomes the current one. */
    public static void register(Activity activity) {
        activities.put(activity, Boolean.TRUE);
        current = (CompatActivity) activity;
    }

    public void load(WebView webView, String name, Plugin plugin, String config, ArgsMapper mapper) {
        plugins.put(name, new PluginHandle(plugin, config, mapper));
        plugin.load(webView);
    }

    /** Runs the @Command method named command; an unknown command or a throw rejects the call. */
    public void run(String plugin, String command, Invoke invoke) {
        PluginHandle handle = plugins.get(plugin);
        Method method = handle == null ? null : find(handle.instance, Command.class, command);
        if (method == null) {
            invoke.reject("No command " + command + " in plugin " + plugin, null);
            return;
        }
        call(method, handle.instance, invoke);
    }

    void request(Activity activity, Plugin plugin, Invoke invoke, String callback, String[] permissions) {
        asked.addAll(Arrays.asList(permissions));
        activity.requestPermissions(permissions, remember(plugin, invoke, callback));
    }

    void startForResult(Activity activity, Plugin plugin, Invoke invoke, Intent intent) {
        activity.startActivityForResult(intent, remember(plugin, invoke, null));
    }

    public void onPermissionResult(int requestCode) {
        Object[] request = pending.remove(requestCode);
        if (request != null) {
            call(find(request[0], PermissionCallback.class, (String) request[2]), request[0], request[1]);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] request = pending.remove(requestCode);
        if (request != null) {
            call(find(request[0], ActivityCallback.class, null), request[0], request[1], new ActivityResult(resultCode, data));
        }
    }

    private synchronized int remember(Plugin plugin, Invoke invoke, String callback) {
        pending.put(nextRequest, new Object[]{plugin, invoke, callback});
        return nextRequest++;
    }

    private static Method find(Object plugin, Class<? extends Annotation> annotation, String name) {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation) && (name == null || method.getName().equals(name))) {
                return method;
            }
        }
        return null;
    }

    private static void call(Method method, Object plugin, Object... args) {
        Invoke invoke = (Invoke) args[0];
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            invoke.reject(String.valueOf(e.getCause()), null);
        } catch (IllegalAccessException e) {
            invoke.reject(e.toString(), null);
        }
    }
}
