/* Stand-in for the ML Kit code scanner of Google Play services (a device service): the formats to read, Barcode.FORMAT_* codes joined by OR, 0 for all. */
package unnamed;

public final class ScannerOptions {
	public final int formats;

	public ScannerOptions(int formats) {
		this.formats = formats;
	}
}
