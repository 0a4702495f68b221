/* Stand-in for the emoji font loading of the AndroidX emoji library (library internals that BackgroundTask kind 5 uses): told when the font metadata is loaded or fails to load. */
package unnamed;

public abstract class LoaderCallback {
	public abstract void onFailed(Throwable throwable);
}
