/*
 * Argument holder for one texto field. getTexto never returns null: an unset field goes to
 * Checks.throwUninitialized, and if that returns, throw null raises a NullPointerException.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import unnamed.Checks;

/** { texto: string } */
@InvokeArg
public final class TextoArgs {
    public String texto;

    public final String getTexto() {
        String it = this.texto;
        if (it != null) {
            return it;
        }
        Checks.throwUninitialized("texto");
        throw null;
    }

    public final void setTexto(String value) {
        this.texto = value;
    }
}
