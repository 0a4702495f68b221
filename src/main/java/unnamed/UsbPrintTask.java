/*
 * Sends bytes to a USB printer off the calling thread through ImpresoraPlugin.printUsb.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import app.tauri.plugin.Invoke;

import com.zalvavia.facturacion.caja.ImpresoraPlugin;

public final class UsbPrintTask implements Runnable {
	public final ImpresoraPlugin plugin;
	public final Invoke invoke;
	public final UsbDevice device;
	public final byte[] bytes;

	public UsbPrintTask(ImpresoraPlugin plugin, Invoke invoke, UsbDevice device, byte[] bytes) {
		this.plugin = plugin;
		this.invoke = invoke;
		this.device = device;
		this.bytes = bytes;
	}

	@Override
	public final void run() {
		// Runs printUsb on whichever thread executes this task; UsbPermissionReceiver starts it on
		// a new thread, so the USB transfer stays off the UI thread.
		plugin.printUsb(invoke, device, bytes);
	}
}
