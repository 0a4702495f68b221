/*
 * Provides three separate voice features to the web front end: a one-shot dictation through the
 * system recognizer activity, a continuous SpeechRecognizer session, and an AAC voice-note
 * recorder that writes one fixed cache file. The continuous session runs entirely on the main
 * looper. escuchar posts beginListening, which resets shared state, bumps the session counter and
 * starts a recognizer whose Oyente listener is bound to that counter. Each finished segment is
 * added to results, and continueListening reopens the recognizer until terminar, descartar, an
 * error or the ten-minute cap calls endSession. endSession packs the segments and either answers a
 * waiting terminar or parks the answer in pendingResult and sends a fin message. The recording
 * state (recorder, finished) is independent and is changed directly by grabar, parar, cancelar and
 * onPause.
 */
package com.zalvavia.website;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.activity.result.ActivityResult;

import app.tauri.PermissionState;
import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reconocimiento de voz nativo (dictado) y grabación de notas de voz.
 *
 * Comandos:
 *   - "grabar"    -> inicia la grabación nativa          -> "grabando" | "sin_permiso" | "no_disponible"
 *   - "parar"     -> detiene la grabación                -> "ok" (con "ruta") | "sin_texto" | "no_disponible"
 *   - "cancelar"  -> descarta la grabación               -> "cancelado"
 *   - "dictar"    -> UNA frase con el reconocedor del sistema -> "ok" | "sin_texto" | "cancelado" | "sin_reconocedor"
 *   - "escuchar"  -> inicia el reconocimiento continuo; envía `nivel` y `fin` por el canal
 *   - "terminar"  -> para la escucha y devuelve los trozos reconocidos
 *   - "descartar" -> cancela la escucha
 */
@TauriPlugin(permissions = {@Permission(alias = "microfono", strings = {Manifest.permission.RECORD_AUDIO})})
public final class DictadoPlugin extends Plugin {

    /** Duración máxima de una sesión de escucha continua. */
    private static final long SESSION_CAP_MS = 600000L;

    // --- Estado de la grabación de notas -------------------------------------
    public MediaRecorder recorder;
    // The info listener sets this to true when the max-duration cap fires, and parar reads it to
    // accept the file even if stop() throws; startRecording resets it to false before each new
    // recording.
    public volatile boolean finished;

    // --- Estado del CANAL de reconocimiento (modo EN VIVO) -------------------
    public SpeechRecognizer recognizer;
    // Channel supplied by escuchar for nivel and fin messages; endSession sets it to null, so
    // later level callbacks send nothing.
    public Channel channel;
    // Invoke of a terminar that is waiting for the session to close; endSession answers it and
    // clears it, so at most one terminar waits at a time.
    public Invoke pendingInvoke;
    // Result of a session that closed on its own with no terminar waiting; the next terminar
    // returns it immediately, and beginListening discards it.
    public JSObject pendingResult;

    /** Texto parcial (hipótesis al vuelo) más reciente. Se conserva por si el reconocedor
     *  cierra el tramo con un error en vez de entregar un resultado definitivo: así no se
     *  pierde lo ya dicho. */
    public String partialText = "";

    /** Frases ya cerradas en la sesión: la sesión se reabre sola hasta que el usuario para. */
    public final ArrayList<String> results = new ArrayList<>();

    // Language tag sent to the recognizer; each beginListening replaces it with the idioma
    // argument.
    public String language = "es-ES";
    // Decided per session (API 31+ and on-device recognition available), and switched to false
    // mid-session when the local recognizer rejects the language.
    public boolean onDevice;
    // Count of consecutive ERROR_CLIENT/ERROR_RECOGNIZER_BUSY errors; a successful segment and
    // beginListening reset it, and the fourth in a row ends the session.
    public int retries;
    // elapsedRealtime at session start; only continueListening compares against it, so the cap is
    // checked between segments and never while one is running.
    public long startTime;
    // Time of the last nivel message; onRmsChanged uses it to send at most one message per 60 ms
    // (about 16 per second).
    public long lastLevelTime;
    // Set by terminar and descartar; after that, the next segment end or recoverable error closes
    // the session with motivo ok instead of reopening the recognizer.
    public boolean stopRequested;

    /** Contador de sesión: los callbacks de una sesión ya cerrada/vencida se ignoran. */
    public int session;

    // Main-looper handler: commands post onto it, so the recognizer is created and used on the
    // main thread as SpeechRecognizer requires, and session state is only touched from that
    // thread.
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Activity activity;

    public DictadoPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    // Always the same cache file, so a new grabar, a cancelar or onPause deletes the previous note; a
    // caller must copy the returned ruta before recording again.
    public final File audioFile() {
        return new File(activity.getCacheDir(), "dictado.m4a");
    }

    // -------------------------------------------------------------------------
    /**
     * DICTAR: lanza el reconocedor NATIVO para UNA frase y devuelve el texto.
     */
    @Command
    public final void dictar(Invoke invoke) {
        DictadoArgs args = invoke.parseArgs(DictadoArgs.class);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, args.getIdioma());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);

        // Si el dispositivo no tiene reconocedor, lo avisamos limpiamente.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            invoke.resolve(buildResult("sin_reconocedor", null, null));
            return;
        }

        try {
            // Any exception from startActivityForResult gets the same answer as a missing recognizer,
            // so the caller always receives a resultado.
            startActivityForResult(invoke, intent);
        } catch (Exception ex) {
            invoke.resolve(buildResult("sin_reconocedor", null, null));
        }
    }

    // Builds the resultado object that all commands return; the extra key is added only when both
    // key and value are non-null, e.g. ("ok","texto","hola") gives {resultado:"ok", texto:"hola"}
    // while ("sin_texto",null,null) gives only {resultado:"sin_texto"}.
    public static JSObject buildResult(String resultado, String key, String value) {
        JSObject result = new JSObject();
        result.put("resultado", resultado);
        if (key != null && value != null) {
            result.put(key, value);
        }
        return result;
    }

    // RESULT_CANCELED maps to cancelado and any other non-OK code to sin_texto; on RESULT_OK only
    // the first entry of EXTRA_RESULTS is used, trimmed.
    @ActivityCallback
    private final void alDictar(Invoke invoke, ActivityResult result) {
        int resultCode = result.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            invoke.resolve(buildResult(resultCode == Activity.RESULT_CANCELED ? "cancelado" : "sin_texto", null, null));
            return;
        }
        Intent data = result.getData();
        String sample = null;
        if (data != null) {
            List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (list != null) {
                String first = list.isEmpty() ? null : list.get(0);
                if (first != null) {
                    sample = first.trim();
                }
            }
        }

        // A missing intent, a missing or empty list, or a first entry that trims to "" all end as
        // sin_texto.
        if (sample != null && sample.length() != 0) {
            invoke.resolve(buildResult("ok", "texto", sample));
            return;
        }
        invoke.resolve(buildResult("sin_texto", null, null));
    }

    // -------------------------------------------------------------------------
    // Canal en VIVO: reconocedor continuo de Android + resultados en tiempo real
    // -------------------------------------------------------------------------

    /**
     * INICIA el canal de dictado continuo. Abre SpeechRecognizer y envía el nivel
     * de voz al front por el `canal`; la sesión se reabre sola hasta que se para.
     */
    @Command
    public final void escuchar(Invoke invoke) {
        // Only a microphone never asked for is asked for here: alPermisoEscuchar runs escuchar
        // again, and a refusal ends as the recognizer's insufficient-permissions error.
        if (getPermissionState("microfono") == PermissionState.PROMPT) {
            requestPermissionForAlias("microfono", invoke, "alPermisoEscuchar");
            return;
        }
        // Posted rather than run inline so the recognizer is built on the main thread;
        // beginListening sends the response.
        handler.post(() -> beginListening(invoke));
    }

    // Resets all live state before starting, so a second escuchar replaces a running session;
    // session++ makes callbacks still in flight from the old listener fail vigente().
    public final void beginListening(Invoke invoke) {
        EscucharArgs args = invoke.parseArgs(EscucharArgs.class);
        destroyRecognizer();
        results.clear();
        partialText = "";
        stopRequested = false;
        pendingInvoke = null;
        pendingResult = null;
        retries = 0;
        session++;
        channel = args.getCanal();
        language = args.getIdioma();
        // On-device availability is only queried on API 31 (S) and later; earlier versions always
        // use the general recognizer.
        onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
        startTime = SystemClock.elapsedRealtime();

        // If creation or startListening throws, the invoke gets no_disponible and no session runs;
        // startRecognizer has already left recognizer null.
        if (!startRecognizer()) {
            invoke.resolve(buildResult("no_disponible", null, null));
            return;
        }

        JSObject result = buildResult("escuchando", null, null);
        // local tells the front end whether the on-device recognizer was chosen; it shows only the
        // initial choice, not a later language fallback.
        result.put("local", onDevice);
        invoke.resolve(result);
    }

    /**
     * TERMINA el canal en vivo y devuelve todos los resultados acumulados.
     * Si la sesión ya se cerró sola, entrega el resultado que quedó pendiente; si no,
     * pide al reconocedor que cierre el tramo y responde cuando lo haga.
     */
    @Command
    public final void terminar(Invoke invoke) {
        // Three cases: a parked result is returned at once; with no recognizer the session closes
        // immediately; otherwise stopListening is requested and onResults or onError answers later
        // through endSession.
        handler.post(() -> {
            JSObject pending = pendingResult;
            if (pending != null) {
                pendingResult = null;
                invoke.resolve(pending);
                return;
            }
            SpeechRecognizer current = recognizer;
            // Stored before stopListening so that whichever callback closes the session finds the
            // invoke to answer; one already waiting there is answered cancelado.
            if (pendingInvoke != null) pendingInvoke.resolve(buildResult("cancelado", null, null));
            pendingInvoke = invoke;
            if (current == null) {
                endSession("ok");
            } else {
                stopRequested = true;
                current.stopListening();
            }
        });
    }

    /** DESCARTA el canal en vivo sin devolver resultados. */
    @Command
    public final void descartar(Invoke invoke) {
        // Results and partial text are cleared first, so endSession sees an empty list and reports
        // cancelado rather than ok.
        handler.post(() -> {
            stopRequested = true;
            results.clear();
            partialText = "";
            endSession("cancelado");
            // This invoke is answered directly, because endSession found no pendingInvoke and
            // parked its own cancelado result in pendingResult, after sending fin on the channel.
            invoke.resolve(buildResult("cancelado", null, null));
        });
    }

    /**
     * Reabre el reconocedor para el siguiente tramo sin cerrar la sesión.
     */
    public final void continueListening() {
        // Order matters: a requested stop takes priority over the cap, and the cap over reopening,
        // so a stop near the cap still reports motivo ok.
        if (stopRequested) {
            endSession("ok");
            return;
        }
        // 600000 ms is ten minutes, measured from beginListening.
        if (SystemClock.elapsedRealtime() - startTime > SESSION_CAP_MS) {
            endSession("tope");
            return;
        }
        try {
            SpeechRecognizer current = recognizer;
            if (current != null) {
                // Reuses the current recognizer and its listener, so the session id stays the same
                // and callbacks remain valid.
                current.startListening(buildRecognizerIntent());
                return;
            }
            endSession("no_disponible");
        } catch (Exception ex) {
            // If the restart throws, a brand-new recognizer is tried before giving up.
            if (!startRecognizer()) {
                endSession("no_disponible");
            }
        }
    }

    /**
     * CIERRA la sesión y entrega los trozos reconocidos: al comando que espera, o,
     * si no hay ninguno, lo deja pendiente y avisa con `fin` por el canal.
     */
    public final void endSession(String motivo) {
        // Guarda lo ya dicho aunque no llegue el definitivo.
        if (!partialText.trim().isEmpty()) {
            results.add(partialText);
        }
        partialText = "";
        try {
            SpeechRecognizer current = recognizer;
            if (current != null) {
                // Cancelling before destroy drops any segment still in progress, so no further
                // onResults arrives for it.
                current.cancel();
            }
        } catch (Exception ex) {
            // El reconocedor ya no está disponible; se destruye igualmente.
        }
        destroyRecognizer();
        session++; // invalida cualquier callback rezagado de esta sesión
        JSObject result = new JSObject();
        String resultado;
        if (results.isEmpty()) {
            // With empty results, a normal stop, the cap or cortado become sin_texto, and any
            // other motivo (no_disponible, sin_permiso, cancelado) is passed through; non-empty
            // results are always ok, e.g. reaching the cap with two phrases gives resultado ok,
            // motivo tope and two trozos.
            resultado = motivo.equals("ok") || motivo.equals("tope") || motivo.equals("cortado")
                    ? "sin_texto"
                    : motivo;
        } else {
            resultado = "ok";
        }
        result.put("resultado", resultado);
        // A copy is wrapped because results is cleared a few lines later.
        result.put("trozos", new JSArray(new ArrayList<>(results)));
        if (!motivo.equals("ok")) {
            result.put("motivo", motivo);
        }
        results.clear();
        Invoke invoke = pendingInvoke;
        pendingInvoke = null;
        if (invoke != null) {
            invoke.resolve(result);
        } else {
            // No terminar is waiting, so the result is parked for the next one and the front end
            // gets a fin message that carries the motivo.
            pendingResult = result;
            JSObject fin = new JSObject();
            fin.put("tipo", "fin");
            fin.put("motivo", motivo);
            try {
                Channel current = channel;
                if (current != null) {
                    current.send(fin);
                }
            } catch (Exception ex) {
                // El canal ya no acepta mensajes.
            }
        }
        // Cleared in both branches, so a closed session never sends more messages on the old
        // channel.
        channel = null;
    }

    // Same as dictar's intent, plus partial results (which feed onPartialResults) and the calling
    // package; every segment of a continuous session uses it.
    public final Intent buildRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // Margen de silencio antes de que el reconocedor dé el tramo por terminado.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 4000L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L);
        return intent;
    }

    /** Crea y arranca el reconocedor (on-device si hay). Los callbacks llegan por `Oyente`. */
    public final boolean startRecognizer() {
        // The previous recognizer is destroyed first so only one is alive, which also makes its
        // old listener fail vigente().
        destroyRecognizer();
        try {
            SpeechRecognizer created;
            if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                created = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            } else {
                created = SpeechRecognizer.createSpeechRecognizer(activity);
            }
            // The listener captures the current session number, so a recognizer recreated within
            // the same session (language fallback or restart after an exception) still gets valid
            // callbacks.
            created.setRecognitionListener(new Oyente(session));
            recognizer = created;
            created.startListening(buildRecognizerIntent());
            return true;
        } catch (Exception ex) {
            // On failure the half-built recognizer is dropped, so recognizer never points at one
            // that did not start.
            destroyRecognizer();
            return false;
        }
    }

    public final void destroyRecognizer() {
        try {
            SpeechRecognizer current = recognizer;
            if (current != null) {
                current.destroy();
            }
        } catch (Exception ex) {
            // Se descarta igualmente.
        }
        // Nulled even when destroy throws; vigente() relies on this to ignore late callbacks.
        recognizer = null;
    }

    /** Callbacks del reconocedor atados a UNA sesión (los de una sesión vencida se descartan). */
    public final class Oyente implements RecognitionListener {
        /**
         * Session number at creation, compared against the live counter on every callback.
         */
        public final int sessionId;

        public Oyente(int sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * True only while this listener's session is current and a recognizer exists; every
         * callback that changes state checks it first.
         */
        public final boolean vigente() {
            return sessionId == session && recognizer != null;
        }

        @Override
        public final void onReadyForSpeech(Bundle params) {}

        @Override
        public final void onBeginningOfSpeech() {}

        @Override
        public final void onBufferReceived(byte[] buffer) {}

        @Override
        public final void onEvent(int eventType, Bundle params) {}

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (!vigente()) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - lastLevelTime < 60L) {
                return; // limita la frecuencia para no saturar el canal
            }
            lastLevelTime = now;
            JSObject level = new JSObject();
            level.put("tipo", "nivel");
            // Maps rmsdB into 0..1 as (rmsdB + 2) / 12, clamped: -2 dB or lower gives 0, 4 dB
            // gives 0.5, and 10 dB or higher gives 1.
            level.put("nivel", Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
            try {
                Channel current = channel;
                if (current != null) {
                    current.send(level);
                }
            } catch (Exception ex) {
                // El canal ya no acepta mensajes.
            }
        }

        @Override
        public final void onEndOfSpeech() {}

        @Override
        public final void onPartialResults(Bundle bundle) {
            if (!vigente()) {
                return;
            }
            String text = hypothesis(bundle);
            if (text != null) {
                // Only non-empty hypotheses replace partialText, so an empty partial never erases
                // what was already heard.
                partialText = text;
            }
        }

        @Override
        public final void onResults(Bundle bundle) {
            if (!vigente()) {
                return;
            }
            String text = hypothesis(bundle);
            // With no final hypothesis the last partial is used, so a segment that only produced
            // partials still counts.
            if (text == null) {
                text = partialText;
            }
            if (!text.trim().isEmpty()) {
                results.add(text);
            }
            partialText = "";
            retries = 0;
            // Called directly from the callback; when stopRequested is set, this is where
            // terminar's answer is produced.
            continueListening(); // modo continuo: la sesión sigue hasta que el usuario para
        }

        @Override
        public final void onError(int error) {
            if (!vigente()) {
                return;
            }
            switch (error) {
                // Transient errors are retried after 300 ms; turno makes the delayed retry do
                // nothing if the session ended in the meantime.
                case SpeechRecognizer.ERROR_CLIENT:
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: {
                    if (stopRequested) {
                        endSession("ok");
                        return;
                    }
                    // Example: three CLIENT/BUSY errors in a row are retried, and the fourth ends
                    // the session as no_disponible.
                    if (++retries > 3) {
                        endSession("no_disponible");
                        return;
                    }
                    int turno = session;
                    handler.postDelayed(() -> {
                        if (turno == session) {
                            continueListening();
                        }
                    }, 300L);
                    return;
                }
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                case SpeechRecognizer.ERROR_NO_MATCH:
                    // Tramo en silencio o sin coincidencia: no es fallo, se guarda lo parcial y se sigue.
                    if (!partialText.trim().isEmpty()) {
                        results.add(partialText);
                    }
                    partialText = "";
                    continueListening();
                    return;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    endSession("sin_permiso");
                    return;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    // Si el reconocedor local no admite el idioma, se reintenta con el general.
                    if (onDevice && results.isEmpty() && !stopRequested) {
                        // Turning onDevice off makes startRecognizer use createSpeechRecognizer;
                        // this happens at most once per session and only before any phrase has
                        // been kept.
                        onDevice = false;
                        if (!startRecognizer()) {
                            endSession("no_disponible");
                        }
                        return;
                    }
                    endSession(stopRequested ? "ok" : "no_disponible");
                    return;
                // Any other error ends the session, and it counts as a normal stop if terminar
                // already asked for one.
                default:
                    endSession(stopRequested ? "ok" : "no_disponible");
            }
        }

        /**
         * Returns the first hypothesis trimmed, or null when the bundle, the list or its first
         * entry is missing or the text trims to empty.
         */
        private String hypothesis(Bundle bundle) {
            if (bundle == null) {
                return null;
            }
            List<String> list = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list == null || list.isEmpty()) {
                return null;
            }
            String first = list.get(0);
            if (first == null) {
                return null;
            }
            String text = first.trim();
            return text.isEmpty() ? null : text;
        }
    }

    // -------------------------------------------------------------------------
    // Grabación NATIVA del audio con MediaRecorder (AAC en M4A).
    // -------------------------------------------------------------------------

    /**
     * INICIA la grabación nativa para una nota. Comprueba el permiso del micro: si
     * falta, lo pide y continúa en `alPermiso` cuando responde.
     */
    @Command
    public final void grabar(Invoke invoke) {
        // The alias microfono is declared in the class annotation for RECORD_AUDIO.
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            startRecording(invoke);
            return;
        }
        // The callback is found by its method name, so alPermiso must keep exactly this name.
        requestPermissionForAlias("microfono", invoke, "alPermiso");
    }

    @PermissionCallback
    private final void alPermiso(Invoke invoke) {
        // A denial answers sin_permiso and no recording starts.
        if (getPermissionStates().get("microfono") == PermissionState.GRANTED) {
            startRecording(invoke);
            return;
        }
        invoke.resolve(buildResult("sin_permiso", null, null));
    }

    /**
     * Retirada del plugin: cierra la escucha y suelta el micro para que no quede
     * ningún estado colgado.
     */
    @Override
    public final void onPause() {
        // Listening cleanup is posted and runs later on the main looper, while the recorder below
        // is stopped and released right away on the calling thread.
        handler.post(() -> endSession("cancelado"));
        MediaRecorder current = recorder;
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ex) {
                // Se libera igualmente.
            }
            releaseRecorder();
            audioFile().delete();
        }
    }

    @PermissionCallback
    private final void alPermisoEscuchar(Invoke invoke) {
        // escuchar itself posts beginListening, so the session starts two main-loop turns after
        // this callback.
        handler.post(() -> escuchar(invoke));
    }

    @SuppressWarnings("deprecation")
    public final void startRecording(Invoke invoke) {
        // Any earlier recorder and file are cleared first, so a new grabar discards an unfinished
        // note.
        releaseRecorder();
        audioFile().delete();

        MediaRecorder mr = null;
        try {
            // The Context constructor exists from API 31 (S); older versions use the deprecated
            // no-argument one, which is why the warning is suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mr = new MediaRecorder(activity);
            } else {
                mr = new MediaRecorder();
            }
            // MediaRecorder needs source, then output format, then encoder and its parameters,
            // then output file, then prepare and start; any other order throws
            // IllegalStateException.
            mr.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setAudioChannels(1);
            mr.setAudioSamplingRate(16000); // voz -> baja tasa, menos peso
            // 32 kbps is about 4000 bytes per second, so a note capped at 115 s holds roughly 460
            // KB of audio.
            mr.setAudioEncodingBitRate(32000);
            // Tope de duración por si no llega la orden de parar.
            mr.setMaxDuration(115000);
            mr.setOutputFile(audioFile().getAbsolutePath());
            // Al alcanzar el tope, el sistema detiene la grabación: se marca como terminada
            // para que `parar` use lo grabado aunque su stop() falle.
            finished = false;
            mr.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    finished = true;
                }
            });
            mr.prepare();
            mr.start();
            // Stored only after start succeeds, so a failed start never leaves recorder set.
            recorder = mr;
            invoke.resolve(buildResult("grabando", null, null));
        } catch (Exception ex) {
            // Any failure discards the recorder and the partial file, and the caller gets
            // no_disponible.
            if (mr != null) mr.release();
            releaseRecorder();
            audioFile().delete();
            invoke.resolve(buildResult("no_disponible", null, null));
        }
    }

    /**
     * DETIENE la grabación y devuelve la ruta del .m4a.
     */
    @Command
    public final void parar(Invoke invoke) {
        // With no running recorder (never started, already stopped or cancelled), the answer is
        // no_disponible.
        MediaRecorder mr = recorder;
        if (mr == null) {
            invoke.resolve(buildResult("no_disponible", null, null));
            return;
        }

        boolean stopped;
        try {
            mr.stop();
            stopped = true;
        } catch (Exception ex) {
            // Puede que el tope de duración ya haya cerrado el archivo: en ese caso se usa lo grabado.
            stopped = finished;
        }
        // Released in every case, so after parar a new grabar is needed even when the answer is
        // sin_texto.
        releaseRecorder();

        // Both conditions must hold; a file of length 0 counts as empty and is deleted.
        if (stopped && audioFile().length() > 0L) {
            invoke.resolve(buildResult("ok", "ruta", audioFile().getAbsolutePath()));
        } else {
            audioFile().delete();
            // Audio vacío -> nada útil que guardar.
            invoke.resolve(buildResult("sin_texto", null, null));
        }
    }

    /** CANCELA la grabación y borra el archivo. */
    @Command
    public final void cancelar(Invoke invoke) {
        // stop() failures are ignored because the file is deleted anyway; with no recorder the
        // answer is still cancelado.
        try {
            MediaRecorder current = recorder;
            if (current != null) {
                current.stop();
            }
        } catch (Exception ex) {
            // Se libera igualmente.
        }
        releaseRecorder();
        audioFile().delete();
        invoke.resolve(buildResult("cancelado", null, null));
    }

    // Swallows release errors and always nulls recorder, which is how parar detects that no
    // recording is running.
    public final void releaseRecorder() {
        try {
            MediaRecorder current = recorder;
            if (current != null) {
                current.release();
            }
        } catch (Exception ex) {
            // Se descarta igualmente.
        }
        recorder = null;
    }
}
