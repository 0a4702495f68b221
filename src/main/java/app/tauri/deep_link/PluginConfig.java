/*
 * Holds the plugin configuration, namely the list of mobile deep-link rules that DeepLinkPlugin
 * loads once and matches against.
 */
package app.tauri.deep_link;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.CollectionsKt;

@InvokeArg
public final class PluginConfig {
    /**
     * Starts as the empty list; when this list is empty, matchesAppLink rejects every URL.
     */
    private List<AssociatedDomain> mobile = CollectionsKt.emptyList();

    public final List<AssociatedDomain> getMobile() {
        return this.mobile;
    }

    public final void setMobile(List<AssociatedDomain> list) {
        this.mobile = list;
    }
}
