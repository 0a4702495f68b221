/*
 * The values a Snapshot is taken from.
 */
package unnamed;

public final class SnapshotSource {
	public int mode;
	public int level;
	public String[] names;
	public SnapshotEntry[] entries;
}
