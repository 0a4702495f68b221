/*
 * Argument holder for one texto field. getTexto never returns null: an unset field goes to
 * Intrinsics.throwUninitializedPropertyAccessException, and if that returns, throw null raises a NullPointerException.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

/** { texto: string } */
@InvokeArg
public final class TextoArgs {
    public String texto;

    public final String getTexto() {
        String it = this.texto;
        if (it != null) {
            return it;
        }
        Intrinsics.throwUninitializedPropertyAccessException("texto");
        throw null;
    }

    public final void setTexto(String value) {
        this.texto = value;
    }
}
