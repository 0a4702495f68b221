/*
 * Stores named string secrets in the app's private SharedPreferences, with each value encrypted by
 * AES-GCM under a single Android Keystore key. The three commands first read their arguments from
 * the Invoke. escribir then runs encrypt, leer runs decrypt, and borrar just removes the entry.
 * encrypt and decrypt both call getOrCreateKey, so the key is created on the first use of either
 * and reused after that. The secret's name is fed to GCM as additional authenticated data, which
 * ties each stored blob to the preference key it was saved under.
 */
package com.zalvavia.website;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Plugin NATIVO: secretos persistidos cifrados en el dispositivo.
 *
 * Diseño: Android Keystore + AES-256-GCM + AAD = nombre del secreto; los
 * valores cifrados se guardan en SharedPreferences. Llaves versionadas
 * ("v1:"): un valor que no descifre con la clave de su versión se trata
 * como ausente y se borra.
 *
 * Comandos:
 *   · "leer"     { nombre }                -> { valor? }  (sin valor si no hay)
 *   · "escribir" { nombre, valor }         -> {}
 *   · "borrar"   { nombre }                -> {}
 */
@TauriPlugin
public final class SecretosPlugin extends Plugin {
    /**
     * Name of the SharedPreferences file used by all three commands; each secret is one string
     * entry in it, keyed by the secret's name.
     */
    private static final String ALMACEN = "zalvavia_secretos";
    /**
     * Written as the first field of every blob and used in the key alias. decrypt rejects blobs
     * whose first field differs, so changing this value makes older entries unreadable, and leer
     * then deletes them.
     */
    private static final String VERSION = "v1";
    /**
     * Resolves to "AES/GCM/NoPadding", matching the block mode and padding the key is generated
     * with in getOrCreateKey; GCM needs no padding because it encrypts in counter mode.
     */
    private static final String TRANSFORMACION_AES =
            KeyProperties.KEY_ALGORITHM_AES
                    + '/'
                    + KeyProperties.BLOCK_MODE_GCM
                    + '/'
                    + KeyProperties.ENCRYPTION_PADDING_NONE;

    // Guardar con etiqueta de versión para futuras migraciones de las llaves
    private static final String SECRET_KEY_ALIAS = "zalvavia_secretos_" + VERSION;
    private static final String AndroidKeyStore = "AndroidKeyStore";

    public final Activity activity;

    public SecretosPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    // region comandos

    @Command
    public final void escribir(Invoke invoke) {
        // Any failure while parsing arguments, encrypting or writing lands in the catch below and
        // is reported with its message.
        try {
            EscribirArgs args = invoke.parseArgs(EscribirArgs.class);
            String nombre = args.getNombre();
            String valor = args.getValor();
            // The stored string is the whole "v1:IV:ciphertext" blob returned by encrypt, so only
            // encrypted data is put into the preferences file.
            boolean escrito = activity.getApplicationContext()
                    .getSharedPreferences(ALMACEN, Context.MODE_PRIVATE)
                    .edit()
                    .putString(nombre, encrypt(nombre, valor))
                    .commit(); // síncrono: el invocado resuelve con el dato ya en disco
            // commit returns false when the write to disk fails, and this fixed message is then
            // passed to invoke.reject instead of taking the success path.
            if (!escrito) {
                invoke.reject("no se pudo guardar el secreto", null);
                return;
            }
            invoke.resolve();
        } catch (Exception e) {
            // A null exception message is replaced with a fixed text, so invoke.reject always receives
            // a non-null string.
            String message = e.getMessage();
            invoke.reject(message != null ? message : "no se pudo guardar el secreto", null);
        }
    }

    /**
     * Answers with an object that has "valor" only when a readable secret exists; a missing name
     * and an unreadable blob both give an empty object, not an error.
     */
    @Command
    public final void leer(Invoke invoke) {
        try {
            NombreArgs args = invoke.parseArgs(NombreArgs.class);
            String nombre = args.getNombre();
            SharedPreferences prefs =
                    activity.getApplicationContext().getSharedPreferences(ALMACEN, Context.MODE_PRIVATE);
            String cifrado = prefs.getString(nombre, null);
            // decrypt returns null instead of throwing, so a wrong version, bad Base64, a
            // different name in the AAD or a failed tag check all arrive here as null; a key store
            // failure is thrown and answered below as an error.
            String valor = cifrado != null ? decrypt(nombre, cifrado) : null;
            // apply writes in the background, so the response does not wait for the deletion; the
            // in-memory preferences already lack the entry for the next read.
            if (cifrado != null && valor == null) prefs.edit().remove(nombre).apply(); // corrupto o de versión vieja
            JSObject out = new JSObject();
            if (valor != null) out.put("valor", valor);
            invoke.resolve(out);
        } catch (Exception e) {
            String message = e.getMessage();
            invoke.reject(message != null ? message : "no se pudo leer el secreto", null);
        }
    }

    /**
     * Removing a name that was never stored still reaches invoke.resolve. The result of commit is not
     * looked at, so only a thrown exception takes the error path.
     */
    @Command
    public final void borrar(Invoke invoke) {
        try {
            NombreArgs args = invoke.parseArgs(NombreArgs.class);
            activity.getApplicationContext()
                    .getSharedPreferences(ALMACEN, Context.MODE_PRIVATE)
                    .edit()
                    .remove(args.getNombre())
                    .commit();
            invoke.resolve();
        } catch (Exception e) {
            String message = e.getMessage();
            invoke.reject(message != null ? message : "no se pudo borrar el secreto", null);
        }
    }

    // endregion

    // region criptografía

    /**
     * [contexto] = nombre del secreto Y cubierta AAD del GCM: un blob
     * cifrado solo descifra bajo el nombre con el que se cifró.
     *
     * @return "v1:" + IV + texto cifrado, ambos en Base64
     */
    public static String encrypt(String contexto, String valor) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMACION_AES);
        // Initialising without an IV lets the Keystore cipher generate a fresh random one on every
        // call, which is read back below with getIV; encrypting the same value twice therefore
        // gives different blobs.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The AAD must be supplied before doFinal, and decrypt must feed the same name bytes or
        // the tag check fails.
        cipher.updateAAD(contexto.getBytes(StandardCharsets.UTF_8));
        // The output is the ciphertext followed by the GCM authentication tag.
        byte[] cipherText = cipher.doFinal(valor.getBytes(StandardCharsets.UTF_8));
        String ivStr = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        String cipherStr = Base64.encodeToString(cipherText, Base64.NO_WRAP);
        // Standard Base64 with NO_WRAP contains no ':' characters, so the two separators split the
        // blob unambiguously into version, IV and ciphertext.
        return VERSION + ':' + ivStr + ':' + cipherStr;
    }

    /** En los errores, fuera por formato o porque el contexto no coincide,
     * se devuelve null en lugar de lanzar excepción; un fallo del almacén de claves sí se lanza. */
    public static String decrypt(String contexto, String encodedStr) {
        try {
            // For example, "v1:AAAA:BBBB" splits into three parts and passes the check.
            // "v0:AAAA:BBBB", or a blob with a missing field, returns null without loading the
            // key.
            List partes = StringsKt.split(encodedStr, new String[]{":"}, false, 0);
            if (partes.size() == 3 && Intrinsics.areEqual(partes.get(0), VERSION)) {
                Cipher cipher = Cipher.getInstance(TRANSFORMACION_AES);
                byte[] iv = Base64.decode((String) partes.get(1), Base64.NO_WRAP);
                // The tag length given here is 128 bits, and it must equal the tag length appended
                // at encryption for doFinal to verify.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
                // Using the caller's name as AAD means a blob copied under another name fails in
                // doFinal; the empty catch turns that failure into null.
                cipher.updateAAD(contexto.getBytes(StandardCharsets.UTF_8));
                return new String(cipher.doFinal(Base64.decode((String) partes.get(2), Base64.NO_WRAP)),
                        StandardCharsets.UTF_8);
            }
        } catch (IOException | KeyStoreException | UnrecoverableKeyException | CertificateException
                | NoSuchProviderException | NoSuchAlgorithmException e) {
            // A key store that fails to load or give its key says nothing of the blob: it is
            // thrown on, so leer answers an error and keeps the stored secret.
            throw new IllegalStateException(e);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads the Android Keystore and returns the key stored under SECRET_KEY_ALIAS. If no secret
     * key is stored there, it generates a new one under that alias.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        // Se usa el almacén de claves de Android en lugar de guardar las claves uno mismo.
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
        // Antes de utilizar un almacén de claves, hay que cargarlo.
        keyStore.load(null);
        // Keystore entries take no password, so null is passed; an alias that is not present
        // yields null and falls through to key generation.
        Key existente = keyStore.getKey(SECRET_KEY_ALIAS, null);
        if (existente instanceof SecretKey) {
            return (SecretKey) existente;
        }

        // Naming the AndroidKeyStore provider makes the generated key persist in the Keystore
        // under the alias, so later calls find it with getKey.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
        // The key is limited to encrypt and decrypt with GCM and no padding, which must match
        // TRANSFORMACION_AES or Cipher.init rejects it.
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        SECRET_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build()
        );
        return keyGenerator.generateKey();
    }

    // endregion
}
