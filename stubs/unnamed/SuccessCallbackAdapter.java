/* Stand-in for the ML Kit code scanner of Google Play services (a device service): wraps the handler of a code read. */
package unnamed;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.function.Consumer;

public final class SuccessCallbackAdapter {
	final Consumer<Barcode> handler;

	public SuccessCallbackAdapter(Consumer<Barcode> handler) {
		this.handler = handler;
	}
}
