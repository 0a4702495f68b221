package com.zalvavia.website;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BackgroundTask;

/**
 * Recibe el intent ACTION_SEND con un content:// de otro proveedor y lo copia
 * en segundo plano a un archivo propio de la app, que queda pendiente de importar.
 */
public final class Compartido {
    /**
     * Raised in handleIntent when a copy is queued and lowered when the last queued copy ends,
     * whatever the outcome.
     */
    public static volatile boolean importing;
    /** Copies queued and not yet ended. */
    public static final AtomicInteger copias = new AtomicInteger();
    /**
     * Absolute path of the copied file in the cache inbox; clearPending deletes that file before
     * it nulls this field.
     */
    @Nullable public static volatile String pendingPath;
    @Nullable public static volatile String pendingName;
    /**
     * The source URI as a string, set only once a copy succeeds.
     */
    @Nullable public static volatile String pendingOrigin;
    /**
     * Byte length of the copied file as read back from disk, 0 when nothing is pending.
     */
    public static volatile long pendingSize;
    /**
     * Written last in copyToLocal. Because all these fields are volatile, a thread that reads
     * ready as true also sees the path, name, origin and size written before it.
     */
    public static volatile boolean ready;
    /** What the last import wrote: safe file name, type, size, whether it passed 5 MB, and path ("" when too large). */
    @Nullable public static volatile String name;
    @Nullable public static volatile String mimeType;
    public static volatile long size;
    public static volatile boolean tooLarge;
    @Nullable public static volatile String path;

    /** Una copia a la vez: dos compartidos seguidos esperan al primero. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "compartido")
    );

    public static void handleIntent(@NonNull final MainActivity activity, @Nullable final Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }

        final Uri uri;
        // API 33 added the typed getParcelableExtra overload; older releases only have the untyped
        // form, which is now deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            //noinspection deprecation
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null || !"content".equals(uri.getScheme())) {
            return;
        }

        // Las URIs del FileProvider de la propia app no se importan.
        final String authority = uri.getAuthority();
        if (authority != null) {
            // La authority puede llevar userInfo ("usuario@host"): se compara
            // solo lo que sigue a la última '@'.
            int in = authority.lastIndexOf('@', authority.length() - 1);
            final String host = in == -1 ? authority : authority.substring(in + 1, authority.length());
            if (host.equals(activity.getPackageName() + ".fileprovider")) {
                return;
            }
        }

        // Contexto de aplicación para el hilo de copia.
        final Context appContext = activity.getApplicationContext();

        // Se descarta el compartido anterior antes de importar el nuevo.
        clearPending();
        // Set before queuing, so a caller that checks importing right after handleIntent already
        // sees the copy as under way.
        copias.incrementAndGet();
        importing = true;
        executor.execute(new BackgroundTask(appContext, uri, intent, 3));
    }

    /**
     * Deletes the pending file if a non-empty path is recorded and ignores the delete result, then
     * resets every pending field and sets ready to false. It is also the failure path of
     * copyToLocal.
     */
    public static void clearPending() {
        final String path = pendingPath;
        if (path != null && !path.isEmpty()) {
            //noinspection ResultOfMethodCallIgnored
            new File(path).delete();
        }
        pendingPath = null;
        pendingName = null;
        pendingOrigin = null;
        pendingSize = 0;
        ready = false;
    }

    /**
     * Runs on the executor thread. Any throwable from naming, folder cleanup or copying ends in
     * clearPending, so a partial file is never published. If the provider returns no input stream,
     * it returns early with nothing pending.
     */
    private static void copyToLocal(
        @NonNull final Context appContext,
        @NonNull final Uri uri,
        @NonNull final Intent intent
    ) {
        try {
            final ContentResolver resolver = appContext.getContentResolver();
            final String[] proyeccion = { OpenableColumns.DISPLAY_NAME };
            String nombre = uri.getLastPathSegment();
            // The last path segment is the fallback name, and "compartido.bin" is the fallback for
            // a URI with none. The DISPLAY_NAME query below replaces it when the provider answers.
            if (nombre == null || nombre.isEmpty()) nombre = "compartido.bin";
            try (Cursor cursor = resolver.query(uri, proyeccion, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int iNombre = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // Replaces the fallback only when the provider's cursor has a row and the
                    // DISPLAY_NAME column.
                    if (iNombre >= 0) nombre = cursor.getString(iNombre);
                }
            } catch (Throwable ignorar) {
                // Proveedor que no responde metadatos: se queda el nombre de la ruta.
            }

            final File inboxDir = new File(appContext.getCacheDir(), "compartido_in");
            //noinspection ResultOfMethodCallIgnored
            inboxDir.mkdirs();
            // Se vacía el buzón de restos de copias anteriores, retirando antes lo pendiente.
            clearPending();
            final File[] anteriores = inboxDir.listFiles();
            // Every file left in compartido_in is deleted first, so earlier copies do not pile up
            // there.
            if (anteriores != null) {
                for (final File archivo : anteriores) {
                    //noinspection ResultOfMethodCallIgnored
                    archivo.delete();
                }
            }
            // The file gets a random name, so it never takes the shared name and two copies cannot
            // collide.
            final File destino = new File(inboxDir, nuevoNombre());

            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(destino)) {
                    // Copies in 8 KB chunks, writing only the leidos bytes that each read
                    // returned.
                    final byte[] buffer = new byte[8192];
                    int leidos;
                    while ((leidos = in.read(buffer)) != -1) {
                        out.write(buffer, 0, leidos);
                    }
                }
            }

            // The pending fields are filled only after both streams have closed, so the size read
            // back is that of the finished file.
            pendingPath = destino.getAbsolutePath();
            long bytes = destino.length();

            pendingName = nombre;
            pendingOrigin = uri.toString();
            pendingSize = bytes;
            ready = true;
        } catch (final Throwable ignorar) {
            clearPending();
        } finally {
            importing = copias.decrementAndGet() > 0;
        }
    }

    private static String nuevoNombre() {
        // Example: a UUID's 36-character string loses its four dashes, giving "in_" followed by 32
        // hex digits.
        return "in_" + UUID.randomUUID().toString().replace("-", "");
    }
}
