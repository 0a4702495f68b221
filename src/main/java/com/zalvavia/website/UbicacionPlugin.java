/*
 * Answers a single location request with either coordinates or a status label. posicion compares
 * the state of the "ubicacion" permission alias and either calls buscar directly or passes the
 * request to requestPermissionForAlias with alPermiso as the callback. buscar rechecks the Android
 * permissions, picks the first enabled provider and posts a one-shot update request to the main
 * thread. The listener hands the fix to entregar, whose shared AtomicBoolean lets only its first
 * call for a given request send a response.
 */
package com.zalvavia.website;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BackgroundTask;
import unnamed.Lists;

/**
 * Plugin NATIVO de ubicación: una lectura única.
 *
 * Comando:
 *   · "posicion" {} -> { resultado: "ok", latitud, longitud, precision_m }
 *                    | { resultado: "sin_permiso" | "sin_senal" | "desactivada" }
 */

@TauriPlugin(
    permissions = @Permission(
        strings = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
        },
        alias = "ubicacion"
    )
)
public final class UbicacionPlugin extends Plugin {
    public final Activity activity;
    // Created once in the constructor on the main looper and shared by every buscar call.
    public final Handler handler;

    public UbicacionPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
    }

    // Every response carries a "resultado" label; only the "ok" case adds coordinates to it.
    public static JSObject resultado(String etiqueta) {
        JSObject out = new JSObject();
        out.put("resultado", etiqueta);
        return out;
    }

    public static final void entregar(AtomicBoolean entregado, Invoke invoke, Location punto) {
        // compareAndSet lets only the first call with a given flag respond; any later call with
        // the same flag returns without touching the Invoke.
        if (!entregado.compareAndSet(false, true)) return; // ya se atendió
        // A null fix is answered as "sin_senal" rather than as an error.
        if (punto == null) {
            invoke.resolve(resultado("sin_senal"));
            return;
        }
        JSObject out = resultado("ok");
        out.put("latitud", punto.getLatitude());
        out.put("longitud", punto.getLongitude());
        // getAccuracy is an estimated radius in metres, hence the _m suffix on the key.
        out.put("precision_m", punto.getAccuracy());
        invoke.resolve(out);
    }

    public final void buscar(Invoke invoke) {
        Activity context = activity;
        // Either fine or coarse permission is enough; only when both are missing is "sin_permiso"
        // returned, and nothing is requested here.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            invoke.resolve(resultado("sin_permiso"));
            return;
        }
        Object servicio = context.getSystemService(Context.LOCATION_SERVICE);
        LocationManager lm = servicio instanceof LocationManager ? (LocationManager) servicio : null;
        // Primer proveedor activo: GPS y, si no, red.
        String proveedor = null;
        if (lm != null) {
            Iterator iterator = Lists.listOf(new String[]{
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
            }).iterator();
            while (iterator.hasNext()) {
                String candidato = (String) iterator.next();
                boolean activo = false;
                // A provider check that throws is treated as disabled, so the loop moves on to the
                // next candidate.
                try {
                    activo = lm.isProviderEnabled(candidato);
                } catch (Exception e) {
                }
                if (activo) {
                    proveedor = candidato;
                    break;
                }
            }
        }
        // With both GPS and network switched off, or no LocationManager, this answers
        // "desactivada" and no listener is created.
        if (lm == null || proveedor == null) {
            invoke.resolve(resultado("desactivada"));
            return;
        }

        // A new flag is made for each call and shared only with that call's listener, so separate
        // posicion calls never block each other's delivery.
        AtomicBoolean entregado = new AtomicBoolean(false);
        // Copied into a final local so the lambda can capture it, because proveedor is reassigned
        // inside the loop.
        final String elegido = proveedor;
        // La petición necesita un hilo con Looper: se hace en el principal.
        handler.post(() -> {
            UbicacionOyente oyente = new UbicacionOyente(lm, entregado, invoke);
            try {
                // requestSingleUpdate delivers at most one fix to the listener, with callbacks on
                // the main looper.
                lm.requestSingleUpdate(elegido, oyente, Looper.getMainLooper());
                // Sin fix en 30 s se responde sin_senal y se quita la escucha.
                CancellationSignal senal = new CancellationSignal();
                senal.setOnCancelListener(() -> lm.removeUpdates(oyente));
                handler.postDelayed(new BackgroundTask(senal, entregado, invoke), 30000L);
            } catch (SecurityException e) {
                // A permission that is revoked between the check and this call surfaces as
                // SecurityException and is reported as "sin_permiso".
                invoke.resolve(resultado("sin_permiso"));
            }
        });
    }

    @Command
    public final void posicion(Invoke invoke) {
        // The alias is the one declared in the @TauriPlugin annotation; when it is not GRANTED,
        // the invoke and the callback method's name are passed to requestPermissionForAlias.
        if (getPermissionState("ubicacion") == PermissionState.GRANTED) {
            buscar(invoke);
        } else {
            requestPermissionForAlias("ubicacion", invoke, "alPermiso");
        }
    }

    @PermissionCallback
    private final void alPermiso(Invoke invoke) {
        Activity context = activity;
        // Rechecks the two Android permissions directly, because either one being granted is
        // enough for buscar.
        boolean otorgado =
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        if (!otorgado) invoke.resolve(resultado("sin_permiso"));
        else buscar(invoke);
    }
}
