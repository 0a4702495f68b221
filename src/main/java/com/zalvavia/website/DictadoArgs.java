/*
 * Carries the language argument of a Tauri command, a BCP-47 tag that holds "es-ES" until the
 * setter replaces it.
 */
package com.zalvavia.website;

import androidx.annotation.NonNull;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class DictadoArgs {
    /** Código de idioma BCP-47. */
    @NonNull
    private String idioma = "es-ES";

    @NonNull
    public final String getIdioma() {
        return idioma;
    }

    public final void setIdioma(@NonNull String idioma) {
        this.idioma = idioma;
    }
}
