/*
 * Shows the native tab bar that the front end describes.
 */
package com.zalvavia.website;

import android.app.Activity;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import unnamed.BackgroundTask;

@TauriPlugin
public final class BarraPlugin extends Plugin {
    /**
     * Kept to reach the UI thread when a command arrives.
     */
    public final Activity activity;

    public BarraPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void mostrar(Invoke invoke) {
        // Arguments are parsed on the calling thread; the view work is then handed to the UI
        // thread, because views may only be changed there.
        BarraArgs args = invoke.parseArgs(BarraArgs.class);
        activity.runOnUiThread(new BackgroundTask(this, args, invoke, 1));
    }
}
