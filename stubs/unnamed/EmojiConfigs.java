/* Stand-in for the emoji font loading of the AndroidX emoji library (library internals that BackgroundTask kind 5 uses): finds the device's emoji font provider; this machine has none. */
package unnamed;

import android.content.Context;

public final class EmojiConfigs {
	private EmojiConfigs() {
	}

	/** The config of the device's emoji font provider, or null when it has none. */
	public static EmojiFontConfig create(Context context) {
		return null;
	}
}
