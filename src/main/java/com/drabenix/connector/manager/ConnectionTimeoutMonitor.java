package com.drabenix.connector.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The ConnectionTimeoutMonitor oversees the timeout for instances of
 * Timeoutable On a shutdown the timeout method of all items in the collection
 * are called
 * 
 */
public final class ConnectionTimeoutMonitor implements Runnable {

	// Holds references to all Timeoutable objects that need to be notified
	// when they time out.
	private final TreeMap m_monitoredObjects;

	// Flag indicating whether this monitor is shutting down.
	private boolean m_isShuttingDown = false;
	
	/**
	 * The time the loop sleeps toward; Long.MAX_VALUE while empty, so any new item triggers a
	 * notify.
	 */
	private long m_wakeUpTime;

	ConnectionTimeoutMonitor() {
		// Keyed by timeout time; an item due in a millisecond already taken is filed a millisecond
		// earlier, so no item replaces another.
		m_monitoredObjects = new TreeMap();
	}

	/**
	 * Run method. The main monitoring loop for this utility.
	 */
	public final void run() {
		while (!m_isShuttingDown) {
			Timeoutable expired = null;
			synchronized (m_monitoredObjects) {
				if (m_monitoredObjects.size() == 0) {
					try {
						m_wakeUpTime = Long.MAX_VALUE;
						m_monitoredObjects.wait();
					} catch (InterruptedException ie) {
						// An interrupt, as sent by shutDown, re-checks the shutdown flag.
						continue;
					}
				}
				if (m_monitoredObjects.size() > 0) {
					// Earliest first; the item is removed, then timed out or put back under its
					// current time, which may have moved.
					Long nextTimeout = (Long) m_monitoredObjects.firstKey();
					Timeoutable next = (Timeoutable) m_monitoredObjects
							.remove(nextTimeout);
					if (next.hasExpired()) {
						expired = next;
					} else {
						continueMonitoring(next);
					}
				}
			}
			if (expired != null) {
				try {
					// timeout runs under the item's lock alone, once the map lock is released, so the
					// locks are taken in the order a stream closing itself takes them: item, then map.
					synchronized (expired) {
						expired.timeout(ConnectionManager.TIMEOUT_STANDARD);
					}
				} catch (Exception e) {
				}
			}

			// Sleep until the earliest timeout is due
			while (!m_isShuttingDown && m_monitoredObjects.size() > 0) {
				long timeToSleep;
				long currTime = System.currentTimeMillis();
				try {
					m_wakeUpTime = ((Long) m_monitoredObjects.firstKey()).longValue();
					timeToSleep = m_wakeUpTime - currTime;
				} catch (Exception e) {
					// The map can empty between the size check and firstKey; return to the outer
					// loop.
					break;
				}
				if (timeToSleep > 0) {
					try {
						synchronized (m_monitoredObjects) {
							m_monitoredObjects.wait(timeToSleep);
							// Whether woken by notify or by the deadline, the head is re-evaluated
							// in the outer loop.
							break;
						}
					} catch (InterruptedException ie) {
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Starts monitoring the time out of the Timeoutable object.
	 * 
	 * @param item
	 *            Item to monitor
	 */
	public final void startMonitoring(Timeoutable item) {
		if (m_isShuttingDown) {
			return;
		}
		Long newTimeoutTime = new Long(item.getTimeoutTime());
		// Long.MAX_VALUE means never time out, so the item is not tracked.
		if (newTimeoutTime.longValue() == Long.MAX_VALUE) {
			return;
		}
		synchronized (m_monitoredObjects) {
			newTimeoutTime = freeTimeoutTime(newTimeoutTime, item);
			m_monitoredObjects.put(newTimeoutTime, item);
			// Wake the loop only if this item is due before its current target.
			if (newTimeoutTime < m_wakeUpTime) {
				m_monitoredObjects.notify();
			}
		}
	}

	/**
	 * Called to update the timeout time and to keep monitoring an item.
	 * 
	 * @param item
	 *            Item to monitor
	 */
	private final void continueMonitoring(Timeoutable item) {
		if (m_isShuttingDown) {
			return;
		}
		Long newTimeoutTime = new Long(item.getTimeoutTime());
		// Called from run() with the map lock already held.
		newTimeoutTime = freeTimeoutTime(newTimeoutTime, item);
		m_monitoredObjects.put(newTimeoutTime, item);
	}

	/**
	 * Returns the timeout time, or the nearest earlier one that no other item holds, so no item
	 * replaces another. Called with the map lock held.
	 */
	private final Long freeTimeoutTime(Long timeoutTime, Timeoutable item) {
		while (m_monitoredObjects.containsKey(timeoutTime) && m_monitoredObjects.get(timeoutTime) != item) {
			timeoutTime = new Long(timeoutTime.longValue() - 1);
		}
		return timeoutTime;
	}

	/**
	 * Called when a particular Timeoutable object has shutdown for whatever
	 * reason
	 * 
	 * @param item
	 *            Item to stop monitoring
	 */
	public final void stopMonitoring(Timeoutable item) {
		synchronized (m_monitoredObjects) {
			// Removes a single mapping whose value equals item.
			m_monitoredObjects.values().remove(item);
		}
	}

	/**
	 * Called to shutdown the monitor. This method will call the timeout
	 * handlers in the monitor list.
	 */
	final void shutDown() {
		// Set first so no new items are added during the timeout pass.
		m_isShuttingDown = true;
		Iterator items;
		synchronized (m_monitoredObjects) {
			// Iterate over a copy so timeouts may change the monitored map; they run once the map
			// lock is released, as in run().
			items = new ArrayList(m_monitoredObjects.values()).iterator();
		}
		Timeoutable next = null;
		while (items.hasNext()) {
			try {
				next = (Timeoutable) items.next();
				next.timeout(ConnectionManager.TIMEOUT_STANDARD);
			} catch (Exception e) {
			}
		}
		// Ends a pending wait so the loop sees the flag and exits.
		ConnectionManager.getConnectionManager().getTimeoutMonitorThread()
				.interrupt();
	}
}
