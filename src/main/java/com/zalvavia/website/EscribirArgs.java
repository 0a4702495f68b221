/*
 * Holds two required strings, nombre and valor. The getters throw Kotlin's
 * UninitializedPropertyAccessException when a field was never set, so a missing argument fails at
 * the first read instead of returning null.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class EscribirArgs {
    public String nombre;
    public String valor;

    public final String getNombre() {
        String nombre = this.nombre;
        if (nombre == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nombre");
            throw null;
        }
        return nombre;
    }

    public final String getValor() {
        String valor = this.valor;
        if (valor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("valor");
            throw null;
        }
        return valor;
    }

    public final void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public final void setValor(String valor) {
        this.valor = valor;
    }
}
