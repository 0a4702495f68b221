/* Stand-in for the emoji font loading of the AndroidX emoji library (library internals that BackgroundTask kind 5 uses): loads the font metadata on its executor; with no font provider on this machine, loading fails. */
package unnamed;

import java.util.concurrent.Executor;

public final class FontMetadataLoader {
	public final Object lock = new Object();
	public Executor executor;

	public void load(LoaderCallback callback) {
		callback.onFailed(new IllegalStateException("no emoji font provider"));
	}
}
