/*
 * Runs the secret commands over the key store provider installed by KeyStoreProvider. A written
 * value can be read back, and a failing key store gives an error without losing the value. The
 * stored form does not contain the plaintext, an altered stored value is not returned, and borrar
 * removes the entry.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.KeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecretosTest {
    @Test
    public void writeReadDeleteAndTamperedValue() throws Exception {
        KeyStoreProvider.install();
        App app = new App();
        app.call("secretos|escribir", "{\"nombre\":\"token\",\"valor\":\"s3creto\"}");
        assertEquals("s3creto", app.call("secretos|leer", "{\"nombre\":\"token\"}").getString("valor"));

        // A key store that fails to load answers an error and keeps the secret.
        Security.removeProvider("AndroidKeyStore");
        assertTrue(app.call("secretos|leer", "{\"nombre\":\"token\"}").has("error"));
        KeyStoreProvider.install();
        assertEquals("s3creto", app.call("secretos|leer", "{\"nombre\":\"token\"}").getString("valor"));

        SharedPreferences prefs = app.activity.getSharedPreferences("zalvavia_secretos", Context.MODE_PRIVATE);
        String stored = prefs.getString("token", "");
        assertFalse(stored.contains("s3creto"));
        // at points two characters past the last colon. That character is swapped between A and B,
        // so the stored string always changes; for example, ...:XAY becomes ...:XBY.
        int at = stored.lastIndexOf(':') + 2;
        prefs.edit().putString("token", stored.substring(0, at) + (stored.charAt(at) == 'A' ? 'B' : 'A')
                + stored.substring(at + 1)).commit();
        assertFalse(app.call("secretos|leer", "{\"nombre\":\"token\"}").has("valor"));

        app.call("secretos|escribir", "{\"nombre\":\"token\",\"valor\":\"otro\"}");
        app.call("secretos|borrar", "{\"nombre\":\"token\"}");
        assertFalse(app.call("secretos|leer", "{\"nombre\":\"token\"}").has("valor"));
    }
}
