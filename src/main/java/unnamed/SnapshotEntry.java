/*
 * One entry of a Snapshot.
 */
package unnamed;

public final class SnapshotEntry {
}
