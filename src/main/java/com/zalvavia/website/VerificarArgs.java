/*
 * Argument holder for one mensaje field. getMensaje never returns null: an unset field goes to
 * Intrinsics.throwUninitializedPropertyAccessException, and if that returns, throw null raises a NullPointerException.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

/** { mensaje: string } */
@InvokeArg
public final class VerificarArgs {
    public String mensaje;

    public final String getMensaje() {
        String it = this.mensaje;
        if (it != null) {
            return it;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mensaje");
        throw null;
    }

    public final void setMensaje(String value) {
        this.mensaje = value;
    }
}
