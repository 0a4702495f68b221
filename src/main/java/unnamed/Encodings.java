/*
 * The charset of stored and encrypted text.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {
	public static final Charset TEXT = StandardCharsets.UTF_8;
}
