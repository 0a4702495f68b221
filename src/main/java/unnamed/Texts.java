/*
 * Splits text at each of the delimiters, keeping empty parts.
 */
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

public final class Texts {
	public static List split(String text, String[] delimiters) {
		return StringsKt.split(text, delimiters, false, 0);
	}
}
