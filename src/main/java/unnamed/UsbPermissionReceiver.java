/*
 * Waits for the answer to one USB permission request, the one for its own device: it unregisters
 * itself, then prints on a new thread when the permission was granted, or rejects the call.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.tauri.plugin.Invoke;

import com.zalvavia.facturacion.caja.ImpresoraPlugin;

import kotlin.jvm.internal.Intrinsics;

public final class UsbPermissionReceiver extends BroadcastReceiver {
	public final ImpresoraPlugin plugin;
	public final UsbDevice device;
	public final Invoke invoke;
	public final byte[] bytes;

	public UsbPermissionReceiver(ImpresoraPlugin plugin, UsbDevice device, Invoke invoke, byte[] bytes) {
		this.plugin = plugin;
		this.device = device;
		this.invoke = invoke;
		this.bytes = bytes;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Every receiver hears the same action: a result for another printer leaves this one waiting.
		UsbDevice answered = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (answered == null || !Intrinsics.areEqual(answered.getDeviceName(), device.getDeviceName())) {
			return;
		}
		plugin.activity.unregisterReceiver(this);
		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
			new Thread(new UsbPrintTask(plugin, invoke, device, bytes)).start();
		} else {
			invoke.reject("Android no dio permiso para la impresora USB", "permiso_usb");
		}
	}
}
