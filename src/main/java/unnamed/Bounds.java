/*
 * Keeps a value within min and max, both included.
 */
package unnamed;

import kotlin.ranges.RangesKt;

public final class Bounds {
	public static int clamp(int value, int min, int max) {
		return RangesKt.coerceIn(value, min, max);
	}
}
