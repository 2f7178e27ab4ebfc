package com.drabenix.connector.jca.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * This class manages a set of ConnectionEventListeners to an associated Managed Connection
 */
public final class ConnectionEventListenerSet {
	/** The list of listeners on the Connection */
	private final List m_listeners;
	/** The managed connection this event listener set is associated with */
	private final ManagedConnection m_managedConnection;

	/** Constructor */
	public ConnectionEventListenerSet(ManagedConnection managedConnection) {
		// Each list operation is synchronized on its own. The dispatch loop re-reads size() on
		// every pass, so it sees listeners added or removed during dispatch.
		m_listeners = Collections.synchronizedList(new ArrayList());
		m_managedConnection = managedConnection;
	} // end ConnectionEventListenerSet

	/**
	 * This method notifies all the listeners of the given event
	 *
	 */
	public final void sendEvent(int eventType, Exception ex, Object connectionHandle) {
		// Send an event to all the listeners associated with this connection
		if (m_listeners.size() == 0) {
			// With no listeners, no event is built and eventType is not checked, so an invalid
			// type only throws when at least one listener is registered.
			return; // Yup, no need to even build an event...
		} // end if
		ConnectionEvent connectionEvent;
		if (ex == null) {
			connectionEvent = new ConnectionEvent(m_managedConnection, eventType);
		} else {
			connectionEvent = new ConnectionEvent(m_managedConnection, eventType, ex);
		} // end if
		if (connectionHandle != null) {
			// The handle is set only when one is given, so listeners must accept a null handle.
			connectionEvent.setConnectionHandle(connectionHandle);
		} // end if
		for (int index = 0; index < m_listeners.size(); index++) {
			ConnectionEventListener eventListener =
				(ConnectionEventListener)(m_listeners.get(index));
			switch (eventType) {
				case ConnectionEvent.CONNECTION_CLOSED:
					eventListener.connectionClosed(connectionEvent);
					break;
				case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
					eventListener.localTransactionStarted(connectionEvent);
					break;
				case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
					eventListener.localTransactionCommitted(connectionEvent);
					break;
				case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
					eventListener.localTransactionRolledback(connectionEvent);
					break;
				case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
					eventListener.connectionErrorOccurred(connectionEvent);
					break;
				default:
					// Thrown while handling the first listener, so no listener ever receives an
					// unknown event type.
					throw new IllegalArgumentException("Illegal eventType: " + eventType);
			} // end switch
		} // end for
	} // end sendEvent

	/**
	 * This method adds a connection event listener
	 *
	 * @param listener The listener to add to this ConnectionEventListenerSet
	 */
	public final void addConnectorListener(ConnectionEventListener listener) {
		// Checking contains() before add() keeps duplicates (by equals) out, so a listener
		// registered twice is still notified only once.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		} // end if
	} // end addConnectorListener

	/**
	 * This method removes a connection event listener
	 *
	 * @param listener The listener to remove
	 */
	public final void removeConnectorListener(ConnectionEventListener listener) {
		// Removes at most one occurrence; removing a listener that is not registered does nothing.
		m_listeners.remove(listener);
	} // end removeConnectorListener

	/**
	 * This method removes all of the listeners registered with this ConnectionEventListenerSet
	 */
	public final void clear() {
		m_listeners.clear();
	} // end clear
} // end ConnectionEventListenerSet
