/*
 * Tests ubicacion|posicion through its outcomes. A GPS fix is answered as coordinates with
 * accuracy, and a wait with no fix ends as sin_senal. A denied permission request gives
 * sin_permiso, and a disabled GPS gives desactivada. The app helper sets permissions and providers
 * before each call.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class UbicacionTest {
    /**
     * Grants both fine and coarse location when permiso is set, turns GPS on or off by gps, and
     * always disables the network provider, so GPS is the only source that can be on.
     */
    private static App app(boolean permiso, boolean gps) {
        App app = new App();
        if (permiso) {
            shadowOf(app.activity.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ShadowLocationManager lm = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return app;
    }

    @Test
    public void posicionAnswersTheFix() throws Exception {
        App app = app(true, true);
        String before = app.send("ubicacion|posicion", "{}");
        // Idling lets the posted request run before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        fix.setAccuracy(12f);
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        JSONObject r = app.answer(before);
        assertEquals("ok", r.getString("resultado"));
        assertEquals(40.5, r.getDouble("latitud"), 1e-9);
        assertEquals(-3.25, r.getDouble("longitud"), 1e-9);
        // precision_m carries the fix's accuracy, 12 metres here.
        assertEquals(12.0, r.getDouble("precision_m"), 1e-6);
    }

    @Test
    public void posicionWithoutFixTimesOutAsSinSenal() throws Exception {
        App app = app(true, true);
        String before = app.send("ubicacion|posicion", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // 31 seconds of looper time pass with no fix, which ends the wait as sin_senal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("sin_senal", app.answer(before).getString("resultado"));
    }

    @Test
    public void posicionDisabledOrDenied() throws Exception {
        App app = app(false, true);
        String before = app.send("ubicacion|posicion", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // The permission request is answered by hand, with both requested permissions denied.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("sin_permiso", app.answer(before).getString("resultado"));
        // Permissions live on the shared application, so the denied case goes first.
        assertEquals("desactivada", app(true, false).call("ubicacion|posicion", "{}").getString("resultado"));
    }
}
