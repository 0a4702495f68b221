/*
 * The tab bar to show: the tab titles and the index of the active one.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import java.util.List;

/** { pestanas: string[], activa: number } */
@InvokeArg
public final class BarraArgs {
    public List<String> pestanas = List.of();
    public int activa;
}
