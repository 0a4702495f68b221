/* Stand-in for the ML Kit code scanner of Google Play services (a device service): called when a scan fails. */
package unnamed;

public interface FailureCallback {
	void onFailure(Exception e);
}
