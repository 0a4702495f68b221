/*
 * Holds the required nombre of a secret for leer and borrar. The getter throws Kotlin's
 * UninitializedPropertyAccessException when the field was never set.
 */
package com.zalvavia.website;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class NombreArgs {
    public String nombre;

    public final String getNombre() {
        String nombre = this.nombre;
        if (nombre == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nombre");
            throw null;
        }
        return nombre;
    }

    public final void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
