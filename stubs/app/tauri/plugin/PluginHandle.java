/* Stand-in for the Tauri Android runtime (not served by any registry here): a loaded plugin with its config. */
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin b;
    /** The plugin's config as JSON. */
    public final String c;
    public final ArgsMapper d;

    public PluginHandle(Plugin b, String c, ArgsMapper d) {
        this.b = b;
        this.c = c;
        this.d = d;
        b.b = this;
    }
}
