/*
 * Answers a scan call that failed with sin_disponible, and one the user canceled with cancelado.
 */
package unnamed;

import app.tauri.plugin.Invoke;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.zalvavia.website.EscanerPlugin;

public final class ScanFailureHandler implements OnFailureListener, OnCanceledListener {
	public final Invoke invoke;

	public ScanFailureHandler(Invoke invoke) {
		this.invoke = invoke;
	}

	@Override
	public void onFailure(Exception e) {
		invoke.resolve(EscanerPlugin.buildResult("sin_disponible", null));
	}

	@Override
	public void onCanceled() {
		invoke.resolve(EscanerPlugin.buildResult("cancelado", null));
	}
}
