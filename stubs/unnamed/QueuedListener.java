/* Stand-in for the ML Kit code scanner of Google Play services (a device service): one success, failure or cancel callback and the executor that runs it. */
package unnamed;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.concurrent.Executor;

public final class QueuedListener {
	private final Executor executor;
	private final Object callback;
	private final boolean onCancel;

	public QueuedListener(Executor executor, SuccessCallbackAdapter callback) {
		this(executor, callback, false);
	}

	public QueuedListener(Executor executor, OnFailureListener callback) {
		this(executor, callback, false);
	}

	public QueuedListener(Executor executor, OnCanceledListener callback) {
		this(executor, callback, true);
	}

	private QueuedListener(Executor executor, Object callback, boolean onCancel) {
		this.executor = executor;
		this.callback = callback;
		this.onCancel = onCancel;
	}

	/** The stand-in scan never fails, so a failure callback is never run. */
	void deliver(Barcode result) {
		if (result != null && callback instanceof SuccessCallbackAdapter) {
			executor.execute(() -> ((SuccessCallbackAdapter) callback).handler.accept(result));
		} else if (result == null && onCancel) {
			executor.execute(((OnCanceledListener) callback)::onCanceled);
		}
	}
}
