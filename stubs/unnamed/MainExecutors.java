/* Stand-in for the ML Kit code scanner of Google Play services (a device service): the executor that runs listeners on the main thread. */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainExecutors {
	public static final Executor main = command -> new Handler(Looper.getMainLooper()).post(command);
}
