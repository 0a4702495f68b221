/*
 * Holds the arguments for escanear: a list of front-end format names, empty by default, which
 * EscanerPlugin turns into ML Kit format codes.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import java.util.Collections;
import java.util.List;

// --- Argumentos para ESCANEAR ---------------------------------------------

@InvokeArg
public final class EscanerArgs {
    // Nombres de formato que queremos leer.
    private List<String> formatos = Collections.emptyList();

    public final List<String> getFormatos() {
        return formatos;
    }

    public final void setFormatos(List<String> formatos) {
        this.formatos = formatos;
    }
}
