/* Stand-in for the Tauri Android runtime (not served by any registry here): a channel that sends events to the web side. */
package app.tauri.plugin;

import java.util.function.Consumer;

public final class Channel {
    public final long id;
    private final Consumer<JSObject> sender;

    public Channel(long id, Consumer<JSObject> sender) {
        this.id = id;
        this.sender = sender;
    }

    /** Sends one event. */
    public void send(JSObject data) {
        sender.accept(data);
    }
}
