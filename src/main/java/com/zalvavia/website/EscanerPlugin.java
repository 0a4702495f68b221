/*
 * Opens the ML Kit code scanner and reports one read value to the front end. escanear translates
 * the requested format names through the static formatCodes table and drops unknown names. It then
 * builds the scanner options on the UI thread and starts a scan. The scan's success, cancel and
 * failure listeners each answer the invoke with a buildResult object.
 */
package com.zalvavia.website;

import android.app.Activity;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import unnamed.BackgroundTask;

/**
 * Escáner de códigos de barras y QR con el escáner de Google (ML Kit).
 */
@TauriPlugin
public final class EscanerPlugin extends Plugin {

    public final Activity activity;

    public EscanerPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Abre el escáner de Google y devuelve el valor leído.
     */
    @Command
    public final void escanear(Invoke invoke) {
        EscanerArgs args = invoke.parseArgs(EscanerArgs.class);

        // Traducimos los nombres del frontend a códigos de formato ML Kit; los desconocidos se ignoran.
        ArrayList<Integer> formatos = new ArrayList<>();
        // Names must match the keys exactly (e.g. "qr", "ean13"); any other spelling is silently
        // dropped, so ["qr","foo"] yields only FORMAT_QR_CODE.
        for (String nombre : args.getFormatos()) {
            Integer code = formatCodes.get(nombre);
            if (code != null) {
                formatos.add(code);
            }
        }

        // The list is filled before posting and only read by the scan task.
        activity.runOnUiThread(new BackgroundTask(this, invoke, formatos, 6));
    }

    /** Nombres de formato del frontend -> códigos de formato de ML Kit. */
    public static final LinkedHashMap<String, Integer> formatCodes;

    static {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        map.put("ean13", Barcode.FORMAT_EAN_13);
        map.put("ean8", Barcode.FORMAT_EAN_8);
        map.put("upca", Barcode.FORMAT_UPC_A);
        map.put("upce", Barcode.FORMAT_UPC_E);
        map.put("code128", Barcode.FORMAT_CODE_128);
        map.put("code39", Barcode.FORMAT_CODE_39);
        map.put("code93", Barcode.FORMAT_CODE_93);
        map.put("itf", Barcode.FORMAT_ITF);
        map.put("codabar", Barcode.FORMAT_CODABAR);
        map.put("qr", Barcode.FORMAT_QR_CODE);
        map.put("datamatrix", Barcode.FORMAT_DATA_MATRIX);
        map.put("pdf417", Barcode.FORMAT_PDF417);
        map.put("aztec", Barcode.FORMAT_AZTEC);
        formatCodes = map;
    }

    /**
     * valor is added only when non-null, so a barcode with a null raw value yields only resultado
     * ok.
     */
    public static JSObject buildResult(String resultado, String valor) {
        JSObject result = new JSObject();
        result.put("resultado", resultado);
        if (valor != null) {
            result.put("valor", valor);
        }
        return result;
    }
}
