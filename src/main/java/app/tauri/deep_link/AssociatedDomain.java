/*
 * Holds one mobile deep-link rule: the host and schemes a URL must have, plus four path lists
 * (exact, pattern, prefix, suffix), each an alternative way to accept the path.
 * DeepLinkPlugin.matchesAppLink reads these through the getters.
 */
package app.tauri.deep_link;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.CollectionsKt;

import unnamed.Lists;

@InvokeArg
public final class AssociatedDomain {
    /**
     * A null host places no limit on the host; only the scheme and path checks then apply.
     */
    private String host;
    private List<String> path;
    private List<String> pathPattern;
    private List<String> pathPrefix;
    private List<String> pathSuffix;
    /**
     * Defaults to https and http; setting an empty list makes matchesAppLink skip this rule
     * entirely.
     */
    private List<String> scheme = Lists.listOf(new String[]{"https", "http"});

    public AssociatedDomain() {
        // All four path lists start as the same empty list; a rule left with all four empty
        // accepts any path.
        List<String> listEmpty = CollectionsKt.emptyList();
        this.path = listEmpty;
        this.pathPattern = listEmpty;
        this.pathPrefix = listEmpty;
        this.pathSuffix = listEmpty;
    }

    public final String getHost() {
        return this.host;
    }

    public final List<String> getPath() {
        return this.path;
    }

    public final List<String> getPathPattern() {
        return this.pathPattern;
    }

    public final List<String> getPathPrefix() {
        return this.pathPrefix;
    }

    public final List<String> getPathSuffix() {
        return this.pathSuffix;
    }

    public final List<String> getScheme() {
        return this.scheme;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setPath(List<String> list) {
        this.path = list;
    }

    public final void setPathPattern(List<String> list) {
        this.pathPattern = list;
    }

    public final void setPathPrefix(List<String> list) {
        this.pathPrefix = list;
    }

    public final void setPathSuffix(List<String> list) {
        this.pathSuffix = list;
    }

    public final void setScheme(List<String> list) {
        this.scheme = list;
    }
}
