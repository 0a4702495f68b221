/* Stand-in for the ML Kit code scanner of Google Play services (a device service): called when a scan is canceled. */
package unnamed;

public interface CancelCallback {
	void onCanceled();
}
