/*
 * Drives biometria|verificar through the whole IPC path four times on one activity: with
 * biometrics unavailable, then with a prompt that succeeds, one closed by its negative button and
 * one that fails with lockout. Each prompted round sends the call, idles the main looper so the
 * prompt gets built on the UI thread, acts on Robolectric's current prompt, then waits for an
 * answer script different from the one seen before sending.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometriaTest {
    private static final String PAYLOAD = "{\"mensaje\":\"Confirme el cobro\"}";

    @Test
    public void okCanceladoAndNoDisponible() throws Exception {
        App app = new App();
        ShadowBiometricManager manager = Shadow.extract(app.activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(false);
        // With canAuthenticate false no prompt is shown and the call is answered straight away, so
        // call can wait for it directly.
        assertEquals("no_disponible", app.call("biometria|verificar", PAYLOAD).getString("resultado"));

        manager.setCanAuthenticate(true);
        String before = app.send("biometria|verificar", PAYLOAD);
        shadowOf(Looper.getMainLooper()).idle();
        // The mensaje from the payload becomes the prompt's title.
        assertEquals("Confirme el cobro", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("ok", app.answer(before).getString("resultado"));

        before = app.send("biometria|verificar", PAYLOAD);
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button's listener is read out of the prompt's private fields and clicked by
        // hand; this path answers cancelado without any authentication error being raised.
        Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(negative, "listener"))
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancelado", app.answer(before).getString("resultado"));

        before = app.send("biometria|verificar", PAYLOAD);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "bloqueado");
        // A lockout error is not a user cancel, so it maps to error.
        assertEquals("error", app.answer(before).getString("resultado"));
    }
}
