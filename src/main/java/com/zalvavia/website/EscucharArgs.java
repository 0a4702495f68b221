/*
 * Holds the arguments for escuchar: the channel that receives nivel and fin messages, and the
 * recognizer language, which stays es-ES when the caller leaves it out.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

// --- Argumentos para el dictado -------------------------------------------

@InvokeArg
public final class EscucharArgs {
    // Canal de evento del Channel JS: recibe `nivel` (al vuelo) y `fin` (al cerrar).
    private Channel canal;
    // Código de idioma. Por defecto español de España.
    private String idioma = "es-ES";

    /**
     * Null when no canal is sent; DictadoPlugin checks for null before every send.
     */
    public final Channel getCanal() {
        return canal;
    }

    public final String getIdioma() {
        return idioma;
    }

    public final void setCanal(Channel canal) {
        this.canal = canal;
    }

    public final void setIdioma(String idioma) {
        this.idioma = idioma;
    }
}
