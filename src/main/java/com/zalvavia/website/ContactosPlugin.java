/*
 * Exposes the phone's address book to the Tauri front end under the permission alias "contactos",
 * answering each command with a JSObject whose "resultado" field carries a status word. estado,
 * pedir and its callback alPermiso report the permission as "concedido", "negado",
 * "negado_siempre" or "pedir", and ajustes opens the app's system settings page. leer checks the
 * permission and then runs readContacts on a dedicated thread. readContacts pages through contacts
 * sorted by name, gathers the page's names, phones, emails and company in a second query, and
 * returns them with the total count. Each contact reaches the caller identified by a SHA-256 hash
 * of its lookup key.
 */
package com.zalvavia.website;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;

import unnamed.BackgroundTask;

/**
 * Plugin de Tauri que lee los contactos del teléfono por tramos, con el
 * permiso READ_CONTACTS.
 */
@TauriPlugin(
    permissions = @Permission(
        alias = "contactos",
        strings = { Manifest.permission.READ_CONTACTS }
    )
)
public final class ContactosPlugin extends Plugin {
    // Kept to reach the content resolver, the package name and startActivity.
    @NonNull public final Activity activity;
    // One background thread, so concurrent leer calls read the address book one after another.
    @NonNull public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "contactos")
    );

    public ContactosPlugin(@NonNull final Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void estado(@NonNull final Invoke invoke) {
        invoke.resolve(resultObject(permissionStatus()));
    }

    @Command
    public final void pedir(@NonNull final Invoke invoke) {
        // Ya concedido o negado para siempre: se devuelve el estado sin volver a pedir.
        final String status = permissionStatus();
        // Only "pedir" and "negado" reach the system prompt; the other two states are answered
        // right away.
        if (status.equals("concedido") || status.equals("negado_siempre")) {
            invoke.resolve(resultObject(permissionStatus()));
            return;
        }
        // The system's answer arrives in alPermiso, which is named here by string.
        requestPermissionForAliases(new String[] { "contactos" }, invoke, "alPermiso");
    }

    // Resolves with the permission status as it stands after the user answered.
    @PermissionCallback
    private void alPermiso(@NonNull final Invoke invoke) {
        invoke.resolve(resultObject(permissionStatus()));
    }

    @Command
    public final void ajustes(@NonNull final Invoke invoke) {
        try {
            // Opens the app details page through a package: URI built from this app's package
            // name; NEW_TASK lets it start outside the current task. Resolves "ok" once started,
            // or "error" if starting throws.
            final Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            invoke.resolve(resultObject("ok"));
        } catch (final Exception impedido) {
            invoke.resolve(resultObject("error"));
        }
    }

    @Command
    public final void leer(@NonNull final Invoke invoke) {
        final LeerArgs args = invoke.parseArgs(LeerArgs.class);
        // Checked before queuing, so without the permission the call resolves "sin_permiso" at
        // once.
        if (getPermissionStates().get("contactos") != PermissionState.GRANTED) {
            invoke.resolve(resultObject("sin_permiso"));
            return;
        }
        executor.execute(new BackgroundTask(invoke, this, args, 4));
    }

    @NonNull
    public final String permissionStatus() {
        // Maps GRANTED to "concedido", DENIED to "negado_siempre" and PROMPT_WITH_RATIONALE to
        // "negado"; PROMPT, null or any other state gives "pedir".
        final PermissionState state = getPermissionState("contactos");
        if (state == null) return "pedir";
        switch (state) {
            case GRANTED:
                return "concedido";
            case DENIED:
                return "negado_siempre";
            case PROMPT_WITH_RATIONALE:
                return "negado";
            case PROMPT:
            default:
                return "pedir";
        }
    }

    @NonNull
    public static JSObject resultObject(@NonNull final String resultado) {
        // Every response of the plugin starts from this object.
        final JSObject object = new JSObject();
        object.put("resultado", resultado);
        return object;
    }

    /**
     * Lee hasta `tope` contactos a partir de la posición `desde`, junto con el
     * total de contactos de la agenda.
     */
    @NonNull
    public final JSObject readContacts(final int desde, final int tope)
        throws IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException {
        final ContentResolver resolver = activity.getContentResolver();
        // Orden estable por nombre e id para que los tramos no se solapen.
        final String orden = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
            + ContactsContract.Contacts._ID + " ASC";

        // The LinkedHashMap keeps contacts in the sorted order of the first query, which becomes
        // the order of the output array.
        final LinkedHashMap<Long, Leido> porId = new LinkedHashMap<>();
        int total = 0;
        try (Cursor cursor = resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME
            },
            null,
            null,
            orden
        )) {
            if (cursor != null) {
                // total counts every contact the query returns, not just this page.
                total = cursor.getCount();
                // Example: desde 50 and tope 20 read positions 50 to 69. If desde is at or past
                // the end, moveToPosition fails and the page is empty, while total is still set.
                if (cursor.moveToPosition(desde)) {
                    do {
                        final long id = cursor.getLong(0);
                        String lookup = cursor.getString(1);
                        // Sin lookup key se usa el id como identidad.
                        if (lookup == null) lookup = "id:" + id;
                        // The caller sees this hash, 64 lowercase hex characters, as ref instead
                        // of the raw lookup key or id.
                        final String referencia = sha256Hex(lookup);
                        porId.put(id, new Leido(referencia, cursor.getString(2)));
                    } while (porId.size() < tope && cursor.moveToNext());
                }
            }
        }

        if (!porId.isEmpty()) {
            final String[] tipos = {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            };
            // One "?" per MIME type, giving "?,?,?,?" for the four types, which are bound from
            // tipos.
            final String huecos = String.join(",", java.util.Collections.nCopies(tipos.length, "?"));
            // The ids are longs taken from the cursor, so the IN list holds only digits and
            // commas, such as "contact_id IN (12,40)".
            final String seleccionIds = ContactsContract.Data.CONTACT_ID
                + " IN (" + String.join(",", porId.keySet().stream().map(String::valueOf).toArray(String[]::new)) + ")";
            try (Cursor cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA5
                },
                seleccionIds + " AND " + ContactsContract.Data.MIMETYPE + " IN (" + huecos + ")",
                tipos,
                // Por contacto, primero los datos marcados como principales.
                ContactsContract.Data.CONTACT_ID + " ASC, "
                    + ContactsContract.Data.IS_SUPER_PRIMARY + " DESC, "
                    + ContactsContract.Data.IS_PRIMARY + " DESC"
            )) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Rows for ids outside this page are skipped.
                        final Leido leido = porId.get(cursor.getLong(0));
                        if (leido == null) continue;

                        final String valor = cursor.getString(2);
                        // For phone, email and organization rows, DATA1 holds the number, address
                        // or company name. It is trimmed, and a null becomes empty so that such
                        // rows add nothing.
                        final String data = valor == null ? "" : valor.strip();
                        final String mimetype = cursor.getString(1);
                        if (mimetype == null) continue;
                        switch (mimetype) {
                            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                                // Only the first structured-name row that sets anything is kept,
                                // and primary rows sort first. Column 3 is DATA2 (given name),
                                // column 5 is DATA5 (middle name) and column 4 is DATA3 (family
                                // name).
                                if (leido.nombre == null && leido.apellidos == null) {
                                    leido.nombre = joinNames(
                                        cursor.getString(3),
                                        cursor.getString(5)
                                    );
                                    leido.apellidos = blankOrNull(cursor.getString(4));
                                }
                                break;
                            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                                // The LinkedHashSet drops exact duplicates and keeps primary
                                // numbers first.
                                if (!data.isEmpty()) leido.telefonos.add(data);
                                break;
                            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                                if (!data.isEmpty()) leido.correos.add(data);
                                break;
                            case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                                // The first non-empty company wins.
                                if (leido.empresa == null && !data.isEmpty()) leido.empresa = data;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        final JSONArray contactos = new JSArray();
        // Fields that stayed null are left out of the item, while telefonos and correos are always
        // present, possibly empty.
        for (final Leido leido : porId.values()) {
            final JSObject item = new JSObject();
            item.put("ref", leido.referencia);
            if (leido.mostrado != null) item.put("mostrado", leido.mostrado);
            if (leido.nombre != null) item.put("nombre", leido.nombre);
            if (leido.apellidos != null) item.put("apellidos", leido.apellidos);
            if (leido.empresa != null) item.put("empresa", leido.empresa);
            item.put("telefonos", new JSArray(new ArrayList<>(leido.telefonos)));
            item.put("correos", new JSArray(new ArrayList<>(leido.correos)));
            contactos.put(item);
        }

        // Example shape: {resultado:"ok", total:120, contactos:[{ref, mostrado, nombre,
        // telefonos:[…], correos:[…]}]}.
        final JSObject resultado = resultObject("ok");
        resultado.put("total", total);
        resultado.put("contactos", contactos);
        return resultado;
    }

    @Nullable
    private static String blankOrNull(@Nullable final String value) {
        // Returns the trimmed value, or null when the input is null or only whitespace; "  Pérez "
        // gives "Pérez".
        if (value == null) return null;
        final String limpio = value.strip();
        return limpio.isEmpty() ? null : limpio;
    }

    /**
     * Nombre de pila y segundo nombre, recortados y unidos por un espacio;
     * null si no queda nada.
     */
    @Nullable
    private static String joinNames(@Nullable final String nombrePila, @Nullable final String segundoNombre) {
        // Example: ("  Ana ", " María") gives "Ana María", ("Ana", null) gives "Ana" and (" ",
        // null) gives null.
        final java.util.List<String> piezas = new java.util.ArrayList<>();
        for (final String dato : new String[] { nombrePila, segundoNombre }) {
            if (dato != null) piezas.add(dato);
        }
        final String unido = piezas.stream().map(String::strip).filter(s -> !s.isEmpty())
            .collect(Collectors.joining(" "));
        return unido.isEmpty() ? null : unido;
    }

    // One contact of the page: referencia and mostrado come from the Contacts query, and the other
    // fields are filled while the Data rows are scanned.
    public static final class Leido {
        @NonNull public final String referencia;
        @Nullable public final String mostrado;
        @Nullable public String nombre;
        @Nullable public String apellidos;
        @Nullable public String empresa;
        @NonNull public final LinkedHashSet<String> telefonos = new LinkedHashSet<>();
        @NonNull public final LinkedHashSet<String> correos = new LinkedHashSet<>();

        public Leido(@NonNull final String referencia, @Nullable final String mostrado) {
            this.referencia = referencia;
            this.mostrado = mostrado;
        }
    }

    @NonNull
    public static String sha256Hex(@NonNull final String valor)
        throws IOException, NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes. Each of the 32 digest bytes becomes two lowercase hex digits,
        // with %02x treating negative bytes as unsigned.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            valor.getBytes(StandardCharsets.UTF_8)
        );
        final StringBuilder hexa = new StringBuilder();
        for (final byte parte : digest) hexa.append(String.format("%02x", parte));
        return hexa.toString();
    }
}
