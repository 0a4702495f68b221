/*
 * Immutable holder of a mode, a level, names and entries, either taken from a SnapshotSource or
 * built with mode and level 0; the arrays are shared, not cloned.
 */
package unnamed;

public final class Snapshot {
	public final int mode;
	public final int level;
	public final String[] names;
	public final SnapshotEntry[] entries;

	public Snapshot(SnapshotSource source) {
		this.mode = source.mode;
		this.level = source.level;
		this.names = source.names;
		this.entries = source.entries;
	}

	public Snapshot(String[] names, SnapshotEntry[] entries) {
		mode = 0;
		level = 0;
		this.names = names;
		this.entries = entries;
	}
}
