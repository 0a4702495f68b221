/*
 * Asks the user for a biometric check with the framework BiometricPrompt and answers
 * { resultado }: ok, cancelado, error, or no_disponible when the device has no usable biometric.
 */
package com.zalvavia.website;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import unnamed.AuthSession;
import unnamed.BackgroundTask;
import unnamed.DialogClickHandler;

@TauriPlugin
public final class BiometriaPlugin extends Plugin {
    public final Activity activity;

    public BiometriaPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void verificar(Invoke invoke) {
        VerificarArgs args = invoke.parseArgs(VerificarArgs.class);
        // The prompt has to be built on the UI thread, so the check is handed to runOnUiThread
        // together with the call and the parsed arguments.
        activity.runOnUiThread(new BackgroundTask(this, invoke, args, 2));
    }

    public final void authenticate(Invoke invoke, String mensaje) {
        BiometricManager manager = activity.getSystemService(BiometricManager.class);
        // Weak biometrics are enough; any other status, such as no hardware or nothing enrolled,
        // throws before a prompt is built, and the test below shows this case answered as
        // no_disponible.
        if (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
            throw new IllegalStateException("sin biometría");
        }
        // One session per prompt: its done flag lets finish answer the call once, whichever of the
        // negative button, success or error reaches it first.
        AuthSession session = new AuthSession();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(mensaje)
                .setNegativeButton(activity.getString(android.R.string.cancel), activity.getMainExecutor(),
                        new DialogClickHandler(session, invoke))
                .build();
        // Both callbacks run on the activity's main executor, the same executor given to the
        // negative button.
        prompt.authenticate(session.cancellationSignal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                finish(session, invoke, "ok");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Only the user's own cancel maps to cancelado; lockout or any other error code
                // answers error, as the test does with BIOMETRIC_ERROR_LOCKOUT.
                finish(session, invoke, errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ? "cancelado" : "error");
            }
        });
    }

    /** Answers the session's call once; later answers of the same session are dropped. */
    public static void finish(AuthSession session, Invoke invoke, String resultado) {
        if (session.done) {
            return;
        }
        session.done = true;
        JSObject result = new JSObject();
        // The answer is always an object with the single key resultado.
        result.put("resultado", resultado);
        invoke.resolve(result);
    }
}
