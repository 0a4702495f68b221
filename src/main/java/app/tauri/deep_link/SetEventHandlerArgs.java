/*
 * Carries the channel argument of setEventHandler, which DeepLinkPlugin uses as its event target.
 */
package app.tauri.deep_link;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class SetEventHandlerArgs {

    public Channel handler;

    public final Channel getHandler() {
        Channel handler = this.handler;
        if (handler == null) {
            // If it returns, throw null raises a NullPointerException, so this getter never
            // hands back a null channel.
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            throw null;
        }
        return handler;
    }

    public final void setHandler(Channel handler) {
        this.handler = handler;
    }
}
