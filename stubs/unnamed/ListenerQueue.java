/* Stand-in for the ML Kit code scanner of Google Play services (a device service): the listeners that wait for a scan. */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ListenerQueue extends ConcurrentLinkedQueue<QueuedListener> {
}
