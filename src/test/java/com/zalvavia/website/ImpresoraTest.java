/*
 * Drives the printer commands through App against Robolectric's USB and Bluetooth shadows. Listing
 * finds attached USB devices and bonded Bluetooth ones. USB printing waits for the system's
 * permission broadcast for each device, and Bluetooth printing writes the ESC/POS bytes to an
 * RFCOMM socket. Both print commands reject a call without bytes. The printer helper builds a
 * device with one interface that holds a bulk IN and a bulk OUT endpoint.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import unnamed.BluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class ImpresoraTest {
    /**
     * Builds a USB device named by the given path, so two calls give two devices that can only be
     * told apart by name.
     */
    private static UsbDevice printer(String name) {
        // Of the two endpoints set below, 0x81 has the direction bit set and so is bulk IN, while
        // 0x01 is bulk OUT.
        UsbInterface iface = new UsbInterface(0, 0, "p", 7, 1, 2);
        // Address 0x01 (direction OUT), attributes 2 (bulk).
        iface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new UsbInterface[] {iface});
        return new UsbDevice.Builder(name, 1208, 514, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    private static UsbManager usb(App app) {
        return (UsbManager) app.activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Turns bytes into a JSON array of unsigned values: b & 0xff maps the byte -1 to 255, the form
     * in which the tests pass bytes to the commands.
     */
    private static String bytes(byte[] data) {
        JSONArray array = new JSONArray();
        for (byte b : data) {
            array.put(b & 0xff);
        }
        return array.toString();
    }

    @Test
    public void listarGivesUsbAndBondedBluetooth() throws Exception {
        App app = new App();
        // The grant comes before the call so that the bonded device can show up in the list.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The second argument, true, marks the USB device as already permitted.
        shadowOf(usb(app)).addOrUpdateUsbDevice(printer("/dev/bus/usb/001/002"), true);
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bt).setName("Ticketera");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(bt));
        JSONArray list = app.call("impresora|listar", "{}").getJSONArray("impresoras");
        // USB entries come first, then Bluetooth, and the USB name is built from the vendor and
        // product ids 1208 and 514 given to the builder.
        assertEquals(2, list.length());
        assertEquals("usb_android", list.getJSONObject(0).getString("tipo"));
        assertEquals("/dev/bus/usb/001/002", list.getJSONObject(0).getString("id"));
        assertEquals("USB 1208:514", list.getJSONObject(0).getString("nombre"));
        assertEquals("bluetooth_android", list.getJSONObject(1).getString("tipo"));
        assertEquals("00:11:22:33:44:55", list.getJSONObject(1).getString("id"));
        assertEquals("Ticketera", list.getJSONObject(1).getString("nombre"));
    }

    @Test
    public void imprimirUsbAnswersEachPrinterItsOwnPermission() throws Exception {
        App app = new App();
        UsbDevice first = printer("/dev/bus/usb/001/002");
        UsbDevice second = printer("/dev/bus/usb/001/003");
        // Both devices start without permission, so each print waits for a permission broadcast.
        shadowOf(usb(app)).addOrUpdateUsbDevice(first, false);
        shadowOf(usb(app)).addOrUpdateUsbDevice(second, false);
        // The second device asks first, but the first device is granted first, so the grant must
        // reach the request for that device rather than the earliest request.
        app.send("impresora|imprimirUsb", "{\"id\":\"" + second.getDeviceName() + "\",\"bytes\":[27,64]}");
        String before = app.send("impresora|imprimirUsb", "{\"id\":\"" + first.getDeviceName() + "\",\"bytes\":[27,64]}");
        // Idling runs the posted work so that both permission requests are made before the
        // broadcasts are sent.
        shadowOf(Looper.getMainLooper()).idle();
        // setPackage makes the broadcast explicit to the app's own package, and the extras name
        // the device and whether permission was granted.
        app.activity.sendBroadcast(new Intent("com.zalvavia.facturacion.caja.USB_PERMISSION").setPackage(app.activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, first).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(app.answer(before).getBoolean("ok"));

        // Snapshots the last evaluated script so that the next answer read is the one produced by
        // the denial.
        before = shadowOf(app.webView).getLastEvaluatedJavascript();
        app.activity.sendBroadcast(new Intent("com.zalvavia.facturacion.caja.USB_PERMISSION").setPackage(app.activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, second).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        JSONObject r = app.answer(before);
        assertTrue(r.getBoolean("error"));
        // A refusal rejects with the code permiso_usb instead of resolving.
        assertEquals("permiso_usb", r.getString("code"));
    }

    @Test
    public void imprimirBluetoothWritesToTheSocket() throws Exception {
        App app = new App();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(bt));
        // The test holds the socket for the same device and service UUID and reads what the
        // command wrote to it.
        android.bluetooth.BluetoothSocket socket = bt.createRfcommSocketToServiceRecord(BluetoothPrinter.serviceUuid);
        assertTrue(app.call("impresora|imprimirBluetooth",
                "{\"id\":\"00:11:22:33:44:55\",\"bytes\":[27,64,255]}").getBoolean("ok"));
        byte[] sent = new byte[3];
        // 255 in the JSON arrives as the signed byte -1, so all three bytes pass through
        // unchanged.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {27, 64, -1}, sent);
    }

    @Test
    public void missingBytesRejected() throws Exception {
        App app = new App();
        // Both print commands share this check: an id without bytes is rejected with the same
        // message.
        for (String cmd : new String[] {"impresora|imprimirUsb", "impresora|imprimirBluetooth"}) {
            JSONObject r = app.call(cmd, "{\"id\":\"x\"}");
            assertTrue(r.getBoolean("error"));
            assertEquals("Faltan los bytes ESC/POS", r.getString("message"));
        }
    }
}
