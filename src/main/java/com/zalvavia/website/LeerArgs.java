/*
 * Holds two int arguments: cuantos defaults to 500 and desde to 0 when the caller leaves them out.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class LeerArgs {
    private int cuantos = 500;
    private int desde;

    public final int getCuantos() {
        return cuantos;
    }

    public final int getDesde() {
        return desde;
    }

    public final void setCuantos(int cuantos) {
        this.cuantos = cuantos;
    }

    public final void setDesde(int desde) {
        this.desde = desde;
    }
}
