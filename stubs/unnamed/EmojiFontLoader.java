/* Stand-in for the emoji font loading of the AndroidX emoji library (library internals that BackgroundTask kind 5 uses): the loader, holding the context it loads for. */
package unnamed;

import android.content.Context;

public final class EmojiFontLoader {
	public final Context context;

	public EmojiFontLoader(Context context) {
		this.context = context;
	}
}
