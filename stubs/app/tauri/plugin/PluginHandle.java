/* Stand-in for the Tauri Android runtime (not served by any registry here): a loaded plugin with its config. */
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin instance;
    /** The plugin's config as JSON. */
    public final String config;
    public final ArgsMapper jsonMapper;

    public PluginHandle(Plugin instance, String config, ArgsMapper jsonMapper) {
        this.instance = instance;
        this.config = config;
        this.jsonMapper = jsonMapper;
        instance.handle = this;
    }
}
