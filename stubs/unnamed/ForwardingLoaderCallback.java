/* Stand-in for the emoji font loading of the AndroidX emoji library (library internals that BackgroundTask kind 5 uses): hands a failure on to the caller's callback and shuts its executor down. */
package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

public final class ForwardingLoaderCallback extends LoaderCallback {
	private final LoaderCallback callback;
	private final ThreadPoolExecutor executor;

	public ForwardingLoaderCallback(LoaderCallback callback, ThreadPoolExecutor executor) {
		this.callback = callback;
		this.executor = executor;
	}

	@Override
	public void onFailed(Throwable throwable) {
		try {
			callback.onFailed(throwable);
		} finally {
			executor.shutdown();
		}
	}
}
