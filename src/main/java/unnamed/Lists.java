/*
 * Static list helpers: singleton wraps one element, and listOf returns an Arrays.asList view or,
 * when given no arguments, the empty list.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class Lists {
	public static List singleton(Object element) {
		return Collections.singletonList(element);
	}

	public static List listOf(Object... elements) {
		return elements.length > 0 ? Arrays.asList(elements) : CollectionsKt.emptyList();
	}
}
