/* Stand-in for the Tauri Android runtime (not served by any registry here): a JSON array. */
package app.tauri.plugin;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(Collection<?> values) {
        super(values);
    }
}
