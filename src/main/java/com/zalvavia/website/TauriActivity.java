/*
 * Base activity that keeps the activity fields of PluginManager up to date and forwards new
 * intents and pause events to every plugin handle in PluginManager.plugins. onCreate registers the
 * activity with PluginManager.register. onDestroy removes it from PluginManager.activities, and if
 * PluginManager.current pointed at this activity, it picks a replacement.
 */
package com.zalvavia.website;

import android.content.Intent;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import unnamed.CompatActivity;

/**
 * Base activity that registers itself with the plugin manager and forwards
 * lifecycle events to the registered plugins.
 */
public abstract class TauriActivity extends WryActivity {
    /**
     * Returns the static field PluginManager.instance, so every activity sees the same value.
     */
    public final PluginManager getPluginManager() {
        return PluginManager.instance;
    }

    /**
     * Always reports a non-fullscreen window, and being final, subclasses cannot change it.
     */
    @Override
    public final boolean isFullscreen() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginManager.register(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Keys of this map are activities; removing this one first ensures it cannot be chosen as
        // its own successor below.
        LinkedHashMap activities = PluginManager.activities;
        activities.remove(this);
        // If this was the current activity, the first remaining one takes its place.
        if (Intrinsics.areEqual(PluginManager.current, this)) {
            Iterable remaining = activities.keySet();
            Object next = null;
            // A LinkedHashMap key set is not a List, so the iterator branch runs and picks the
            // earliest-inserted remaining activity. For example, with A, B and C registered and C
            // destroyed, A is chosen.
            if (remaining instanceof List) {
                List list = (List) remaining;
                if (!list.isEmpty()) {
                    next = list.get(0);
                }
            } else {
                Iterator iterator = remaining.iterator();
                if (iterator.hasNext()) {
                    next = iterator.next();
                }
            }
            // When no activity remains, next stays null and the field is cleared.
            PluginManager.current = (CompatActivity) next;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent is handed to onNewIntent of every handle's plugin, in the map's iteration
        // order.
        for (Object entry : PluginManager.plugins.values()) {
            ((PluginHandle) entry).instance.onNewIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Each pause is forwarded through onPause of every handle's plugin, after the superclass has
        // handled it.
        for (Object entry : PluginManager.plugins.values()) {
            ((PluginHandle) entry).instance.onPause();
        }
    }
}
