package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictadoTest {
    private static final String IDIOMA = "{\"idioma\":\"es-MX\"}";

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
        assertEquals("sin_reconocedor", app.call("dictado|dictar", IDIOMA).getString("resultado"));

        ComponentName recognizer = new ComponentName("com.voz", "com.voz.Reconocer");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(recognizer);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("  dos cafés ", "otro")));
        String before = app.send("dictado|dictar", IDIOMA);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, data);
        assertEquals("dos cafés", app.answer(before).getString("texto"));
        assertEquals("cancelado", dictar(app, Activity.RESULT_CANCELED, null));
        assertEquals("sin_texto", dictar(app, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void grabarPararCancelar() throws Exception {
        App app = new App();
        assertEquals("no_disponible", app.call("dictado|parar", "{}").getString("resultado"));
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("grabando", app.call("dictado|grabar", "{}").getString("resultado"));
        File audio = new File(app.activity.getCacheDir(), "dictado.m4a");
        Files.write(audio.toPath(), new byte[]{1, 2});
        assertEquals(audio.getAbsolutePath(), app.call("dictado|parar", "{}").getString("ruta"));

        assertEquals("grabando", app.call("dictado|grabar", "{}").getString("resultado"));
        assertEquals("cancelado", app.call("dictado|cancelar", "{}").getString("resultado"));
        assertEquals(false, audio.exists());
    }
}
