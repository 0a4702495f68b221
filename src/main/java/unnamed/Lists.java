/*
 * Static list helpers: singleton wraps one element, and listOf returns an Arrays.asList view or,
 * when given no arguments, EmptyLists.instance.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Lists {
	public static List singleton(Object element) {
		List singletonList = Collections.singletonList(element);
		return singletonList;
	}

	public static List listOf(Object... elements) {
		return elements.length > 0 ? Arrays.asList(elements) : EmptyLists.instance;
	}
}
