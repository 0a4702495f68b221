/*
 * Exposes printer commands to the web side. listar collects USB devices that have a bulk OUT
 * endpoint, plus paired Bluetooth devices. imprimirUsb and imprimirBluetooth take an id and a JSON
 * array of ESC/POS bytes, capped at 262144, and do the sending on a new thread. For USB, a device
 * without permission gets a broadcast receiver holding the device, invoke and bytes, followed by a
 * permission request. printUsb performs the chunked bulk transfer and either resolves the call
 * with ok or rejects it.
 */
package com.zalvavia.facturacion.caja;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;

import kotlin.Pair;

import unnamed.BackgroundTask;
import unnamed.UsbPermissionReceiver;
import unnamed.UsbPrintTask;
import kotlin.jvm.internal.Intrinsics;

@TauriPlugin
public final class ImpresoraPlugin extends Plugin {
    /**
     * The IntentFilter and the PendingIntent's intent use the same action, which is how the
     * permission result reaches UsbPermissionReceiver.
     */
    private static final String USB_PERMISSION_ACTION = "com.zalvavia.facturacion.caja.USB_PERMISSION";
    /**
     * 262144 bytes is 256 KiB; parseBytes returns null for longer arrays.
     */
    private static final int MAX_BACKEND_BYTES = 262144;

    public final Activity activity;
    public final UsbManager usbManager;

    public ImpresoraPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    @Command
    public final void listar(Invoke invoke) {
        try {
            JSONArray impresoras = new JSONArray();
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // Only devices printUsb could write to are listed, using the same bulk-OUT test.
                if (findBulkOutInterface(device) != null) {
                    // The device name doubles as the id; imprimirUsb finds the device again by
                    // this name, so an id stays valid only while the device remains attached.
                    String id = device.getDeviceName();
                    JSObject impresora = new JSObject();
                    impresora.put("tipo", "usb_android");
                    impresora.put("id", id);
                    // Vendor and product ids are printed in decimal, e.g. vendor 1208 and product
                    // 514 give "USB 1208:514".
                    impresora.put("nombre", "USB " + device.getVendorId() + ":" + device.getProductId());
                    impresoras.put(impresora);
                }
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Desde Android 12, mostrar los dispositivos ya vinculados exige
            // BLUETOOTH_CONNECT.
            boolean puedeLeerBluetooth = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if (!puedeLeerBluetooth) {
                // The permission result is not awaited: the call is rejected at once with code
                // permission_bluetooth and any USB entries already found are discarded, so the
                // user must list again.
                activity.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 8421);
                invoke.reject(
                        "Android pidió permiso para los dispositivos Bluetooth cercanos. Acepta el permiso y vuelve a actualizar la lista.",
                        "permiso_bluetooth");
                return;
            }
            // A device with no adapter still returns its USB printers.
            Set<BluetoothDevice> vinculados = adapter != null ? adapter.getBondedDevices() : null;
            if (vinculados == null) {
                vinculados = Collections.emptySet();
            }
            for (BluetoothDevice device : vinculados) {
                String id = device.getAddress();
                String nombre = device.getName();
                // Unnamed devices fall back to their MAC address.
                if (nombre == null) nombre = device.getAddress();
                JSObject impresora = new JSObject();
                impresora.put("tipo", "bluetooth_android");
                impresora.put("id", id);
                impresora.put("nombre", nombre);
                impresoras.put(impresora);
            }

            JSObject resultado = new JSObject();
            resultado.put("impresoras", impresoras);
            invoke.resolve(resultado);
        } catch (SecurityException ex) {
            invoke.reject(
                    "Android necesita el permiso de dispositivos Bluetooth cercanos; actívalo y vuelve a abrir Impresora.",
                    "permiso_bluetooth");
        } catch (Exception ex) {
            // Only the exception class name reaches the caller.
            invoke.reject("No se pudieron listar las impresoras: " + ex.getClass().getSimpleName(), null);
        }
    }

    @Command
    public final void imprimirUsb(Invoke invoke) {
        JSObject args = invoke.getArgs();
        final String id = args.getString("id", null);
        // A missing, oversized or malformed byte array all come back as null and produce the same
        // error.
        final byte[] bytes = parseBytes(invoke);
        if (bytes == null) {
            invoke.reject("Faltan los bytes ESC/POS", null);
            return;
        }

        UsbDevice device = null;
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (Intrinsics.areEqual(candidate.getDeviceName(), id)) {
                device = candidate;
                break;
            }
        }

        if (device == null) {
            invoke.reject("La impresora USB ya no está conectada", null);
            return;
        }

        // The transfer blocks for up to 30 s per chunk, so it runs on its own thread.
        if (usbManager.hasPermission(device)) {
            new Thread(new UsbPrintTask(this, invoke, device, bytes)).start();
            return;
        }

        IntentFilter intentFilter = new IntentFilter(USB_PERMISSION_ACTION);
        BroadcastReceiver receiver = new UsbPermissionReceiver(this, device, invoke, bytes);
        // From API 33 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, intentFilter);
        }

        // setPackage keeps the broadcast inside this app. Using the device id as the request code
        // gives each device its own PendingIntent, so requests for different printers do not
        // overwrite each other.
        Intent intent = new Intent(USB_PERMISSION_ACTION).setPackage(activity.getPackageName());
        usbManager.requestPermission(
                device,
                PendingIntent.getBroadcast(activity, device.getDeviceId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }

    @Command
    public final void imprimirBluetooth(Invoke invoke) {
        JSObject args = invoke.getArgs();
        final String id = args.getString("id", null);
        final byte[] bytes = parseBytes(invoke);
        if (bytes == null) {
            invoke.reject("Faltan los bytes ESC/POS", null);
            return;
        }

        // Unlike listar, this does not request the permission; the user has to grant it in
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            invoke.reject(
                    "Android necesita BLUETOOTH_CONNECT. Actívalo en Ajustes de Android y vuelve a intentarlo.",
                    "permiso_bluetooth");
            return;
        }

        // Looking up and connecting to the Bluetooth device happen inside the background task, not
        // here.
        new Thread(new BackgroundTask(invoke, id, bytes)).start();
    }

    /**
     * Runs off the calling thread and completes the invoke exactly once, either with {ok: true} or
     * with a rejection naming the exception class.
     */
    public final void printUsb(Invoke invoke, UsbDevice device, byte[] bytes) {
        try {
            Pair iface = findBulkOutInterface(device);
            if (iface == null) {
                throw new IllegalStateException("La impresora no tiene una salida USB bulk");
            }

            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new IllegalStateException("Android no pudo abrir la impresora USB");
            }
            // The true flag lets Android detach a kernel driver that holds the interface. On
            // failure the connection is closed here, because the finally below does not yet cover
            // it.
            if (!connection.claimInterface((UsbInterface) iface.getFirst(), true)) {
                connection.close();
                throw new IllegalStateException("No se pudo reservar el canal USB");
            }

            try {
                // Envía en bloques de 16 KiB con 30 s de espera por bloque.
                int offset = 0;
                boolean enviado = true;
                while (offset < bytes.length) {
                    // Chunking example: 40000 bytes go out as 16384, 16384 and 7232 bytes.
                    int count = Math.min(16384, bytes.length - offset);
                    int enviados = connection.bulkTransfer(
                            (UsbEndpoint) iface.getSecond(), bytes, offset, count, 30000);
                    // A zero or negative result (error or timeout) or an impossible count stops
                    // the loop. A short write only advances offset, so the rest is sent in the
                    // next round.
                    if (enviados <= 0 || enviados > count) {
                        enviado = false;
                        break;
                    }
                    offset += enviados;
                }
                if (!enviado) {
                    throw new IllegalStateException("El envío USB quedó incompleto");
                }
            } finally {
                // The interface is released and the connection closed even when the transfer
                // failed.
                connection.releaseInterface((UsbInterface) iface.getFirst());
                connection.close();
            }

            // An empty byte array skips the loop and still reports ok.
            JSObject resultado = new JSObject();
            resultado.put("ok", true);
            invoke.resolve(resultado);
        } catch (Exception ex) {
            invoke.reject("No se pudo imprimir por USB: " + ex.getClass().getSimpleName(), null);
        }
    }

    /**
     * Returns the first bulk endpoint that sends to the device, paired with its interface. printUsb
     * reads the interface from first and the endpoint from second.
     */
    public static Pair findBulkOutInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    return new Pair(iface, endpoint);
                }
            }
        }
        return null;
    }

    /**
     * Each entry is read as an int and cast to byte, which keeps its low 8 bits, so 255 becomes -1
     * and 256 becomes 0. A missing key or a non-numeric entry throws and yields null.
     */
    public static byte[] parseBytes(Invoke invoke) {
        try {
            JSObject args = invoke.getArgs();
            JSONArray byteArray = args.getJSONArray("bytes");
            if (byteArray == null || byteArray.length() > MAX_BACKEND_BYTES) return null;
            byte[] bytes = new byte[byteArray.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) byteArray.getInt(i);
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }
}
