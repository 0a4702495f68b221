/*
 * The elements of a list after its first one.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListUtil {
	public static Collection tail(List list) {
		return CollectionsKt.drop(list, 1);
	}
}
