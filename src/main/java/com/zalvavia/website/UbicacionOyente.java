/*
 * Location listener for one buscar call. On the first fix it unregisters itself and hands the fix
 * to UbicacionPlugin.entregar, together with that call's Invoke and shared flag. Provider and
 * status callbacks do nothing.
 */
package com.zalvavia.website;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.tauri.plugin.Invoke;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UbicacionOyente implements LocationListener {
    public final LocationManager locationManager;
    public final AtomicBoolean delivered;
    public final Invoke invoke;

    public UbicacionOyente(LocationManager locationManager, AtomicBoolean delivered,
            Invoke invoke) {
        this.locationManager = locationManager;
        this.delivered = delivered;
        this.invoke = invoke;
    }

    @Override
    public final void onLocationChanged(Location punto) {
        // Unregistering before delivery stops any further updates from reaching this listener.
        locationManager.removeUpdates(this);
        UbicacionPlugin.entregar(delivered, invoke, punto);
    }

    @Override
    public final void onProviderEnabled(String proveedor) {
    }

    @Override
    public final void onProviderDisabled(String proveedor) {
    }

    @Override
    public final void onStatusChanged(String proveedor, int estado, Bundle extras) {
    }
}
