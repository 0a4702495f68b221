/*
 * Tests the dictado plugin's three ways of taking speech. dictar starts a recognizer activity for
 * a result with the requested language and maps its reply to texto, cancelado or sin_texto, or to
 * sin_reconocedor when no activity handles the intent. escuchar asks for RECORD_AUDIO and listens
 * through a SpeechRecognizer until terminar returns the gathered segments or descartar drops them.
 * grabar, parar and cancelar record to dictado.m4a in the cache directory.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class DictadoTest {
    private static final String IDIOMA = "{\"idioma\":\"es-MX\"}";

    /**
     * One dictar round: send, idle so the recognizer intent gets started, check its language
     * extra, reply with the given code and data, and return resultado.
     */
    private static String dictar(App app, int code, Intent data) throws Exception {
        String before = app.send("dictado|dictar", IDIOMA);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("es-MX", started.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(app.activity).receiveResult(started, code, data);
        return app.answer(before).getString("resultado");
    }

    @Test
    public void dictarMapsTheRecognizerResult() throws Exception {
        App app = new App();
        // With no activity registered for ACTION_RECOGNIZE_SPEECH the call answers at once,
        // without starting anything.
        assertEquals("sin_reconocedor", app.call("dictado|dictar", IDIOMA).getString("resultado"));

        ComponentName recognizer = new ComponentName("com.voz", "com.voz.Reconocer");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(recognizer);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The filter needs CATEGORY_DEFAULT for an implicit intent to resolve to this activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("  dos cafés ", "otro")));
        String before = app.send("dictado|dictar", IDIOMA);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, data);
        // Only the first result is used, with its surrounding spaces trimmed: "  dos cafés " gives
        // "dos cafés" and "otro" is ignored.
        assertEquals("dos cafés", app.answer(before).getString("texto"));
        // RESULT_CANCELED answers cancelado, and RESULT_OK with no EXTRA_RESULTS answers
        // sin_texto.
        assertEquals("cancelado", dictar(app, Activity.RESULT_CANCELED, null));
        assertEquals("sin_texto", dictar(app, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void escucharTerminarGathersRecognizedSegments() throws Exception {
        App app = new App();
        String payload = "{\"idioma\":\"es-MX\",\"canal\":\"__CHANNEL__:9\"}";
        String asking = app.send("dictado|escuchar", payload);
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // The permission request shows up as a started activity with this action, so the grant is
        // answered as an activity result carrying the names and results extras.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        // escuchando arrives only once the grant has been delivered.
        assertEquals("escuchando", app.answer(asking).getString("resultado"));
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("un café")));
        // A segment recognized while listening is kept until terminar.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
        String before = app.send("dictado|terminar", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty final result is delivered after terminar was sent; the answer still lists the
        // segment gathered earlier.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(new Bundle());
        JSONObject done = app.answer(before);
        assertEquals("ok", done.getString("resultado"));
        assertEquals("un café", done.getJSONArray("trozos").getString(0));

        app.call("dictado|escuchar", payload);
        // The permission is already held, so escuchar answers without a prompt, and descartar then
        // drops the session with cancelado.
        assertEquals("cancelado", app.call("dictado|descartar", "{}").getString("resultado"));
    }

    @Test
    public void grabarPararCancelar() throws Exception {
        App app = new App();
        // parar with nothing being recorded answers no_disponible.
        assertEquals("no_disponible", app.call("dictado|parar", "{}").getString("resultado"));
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("grabando", app.call("dictado|grabar", "{}").getString("resultado"));
        File audio = new File(app.activity.getCacheDir(), "dictado.m4a");
        // The test writes two bytes to the recording path itself; parar then answers with that
        // file's absolute path.
        Files.write(audio.toPath(), new byte[]{1, 2});
        assertEquals(audio.getAbsolutePath(), app.call("dictado|parar", "{}").getString("ruta"));

        assertEquals("grabando", app.call("dictado|grabar", "{}").getString("resultado"));
        assertEquals("cancelado", app.call("dictado|cancelar", "{}").getString("resultado"));
        // cancelar deletes the recording file instead of returning it.
        assertEquals(false, audio.exists());
    }
}
