/* Stand-in for the Tauri Android runtime (not served by any registry here): one command call and its answer. */
package app.tauri.plugin;

import java.util.function.BiConsumer;

public final class Invoke {
    /** The raw JSON arguments. */
    public final String c;
    public final ArgsMapper d;
    /** Receives (result, null) on success or (null, error) on failure. */
    private final BiConsumer<JSObject, JSObject> answer;

    public Invoke(String c, ArgsMapper d, BiConsumer<JSObject, JSObject> answer) {
        this.c = c;
        this.d = d;
        this.answer = answer;
    }

    public <T> T a(Class<T> type) {
        return d.e(type, c);
    }

    public <T> T parseArgs(Class<T> type) {
        return a(type);
    }

    public void d(JSObject result) {
        answer.accept(result, null);
    }

    public void resolve(JSObject result) {
        d(result);
    }

    public void c() {
        d(new JSObject());
    }

    /** Rejects the call with a message and an optional code. */
    public void b(String message, String code) {
        JSObject error = new JSObject();
        error.put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        answer.accept(null, error);
    }
}
