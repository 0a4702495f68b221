/* Stand-in for the Tauri Android runtime (not served by any registry here): one command call and its answer. */
package app.tauri.plugin;

import java.util.function.BiConsumer;

import org.json.JSONException;

public final class Invoke {
    /** The raw JSON arguments. */
    private final String argsJson;
    private final ArgsMapper jsonMapper;
    /** Receives (result, null) on success or (null, error) on failure. */
    private final BiConsumer<JSObject, JSObject> answer;

    public Invoke(String argsJson, ArgsMapper jsonMapper, BiConsumer<JSObject, JSObject> answer) {
        this.argsJson = argsJson;
        this.jsonMapper = jsonMapper;
        this.answer = answer;
    }

    public <T> T parseArgs(Class<T> type) {
        return jsonMapper.parse(type, argsJson);
    }

    /** The arguments as a JSON object. */
    public JSObject getArgs() {
        try {
            return new JSObject(argsJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void resolve(JSObject result) {
        answer.accept(result, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /** Rejects the call with a message and an optional code. */
    public void reject(String message, String code) {
        JSObject error = new JSObject();
        error.put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        answer.accept(null, error);
    }
}
