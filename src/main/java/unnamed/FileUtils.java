/*
 * Deletes a file or a directory with everything under it.
 */
package unnamed;

import java.io.File;

import kotlin.io.FilesKt;

public final class FileUtils {
	public static boolean deleteRecursively(File file) {
		return FilesKt.deleteRecursively(file);
	}
}
