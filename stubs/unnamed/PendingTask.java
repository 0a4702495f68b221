/* Stand-in for the ML Kit code scanner of Google Play services (a device service): a finished scan, the code read or null when canceled, and the listeners waiting for it. */
package unnamed;

import com.google.mlkit.vision.barcode.common.Barcode;

public final class PendingTask {
	public final ListenerQueue listeners = new ListenerQueue();
	private final Barcode result;

	PendingTask(Barcode result) {
		this.result = result;
	}

	/** Hands the outcome to each waiting listener, once. */
	public void notifyListeners() {
		QueuedListener listener;
		while ((listener = listeners.poll()) != null) {
			listener.deliver(result);
		}
	}
}
