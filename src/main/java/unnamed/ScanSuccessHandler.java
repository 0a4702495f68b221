/*
 * Answers a scan call with ok and the raw value of the code read.
 */
package unnamed;

import app.tauri.plugin.Invoke;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.zalvavia.website.EscanerPlugin;

import java.util.function.Consumer;

public final class ScanSuccessHandler implements Consumer<Barcode> {
	public final Invoke invoke;

	public ScanSuccessHandler(Invoke invoke) {
		this.invoke = invoke;
	}

	@Override
	public void accept(Barcode barcode) {
		invoke.resolve(EscanerPlugin.buildResult("ok", barcode.getRawValue()));
	}
}
