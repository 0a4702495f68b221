/*
 * Stand-in for the ML Kit code scanner of Google Play services (a device service). Its camera holds the code in front of it, set by the caller: a code of a format that was
 * not asked for is not read, and with nothing readable in front the scan ends as a cancel, as when
 * the user closes the scanner.
 */
package unnamed;

import android.app.Activity;

import com.google.mlkit.vision.barcode.common.Barcode;

public final class ScannerClient {
	/** The code in front of the camera, or null. */
	public static volatile Barcode inFront;
	private final ScannerOptions options;

	public ScannerClient(Activity activity, ScannerOptions options) {
		this.options = options;
	}

	public PendingTask startScan() {
		Barcode code = inFront;
		boolean readable = code != null && (options.formats == 0 || (options.formats & code.getFormat()) != 0);
		return new PendingTask(readable ? code : null);
	}
}
