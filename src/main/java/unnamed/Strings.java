/*
 * String helpers: truncate keeps at most the first max characters, trim drops leading and trailing
 * whitespace.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class Strings {
	public static String truncate(int max, String text) {
		return StringsKt.take(text, max);
	}

	public static CharSequence trim(CharSequence text) {
		return StringsKt.trim(text);
	}
}
