/*
 * The shared empty list, the default of list fields that a setter may replace.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
	public static final List instance = Collections.emptyList();
}
