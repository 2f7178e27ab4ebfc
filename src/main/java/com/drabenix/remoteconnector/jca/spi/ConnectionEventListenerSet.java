package com.drabenix.remoteconnector.jca.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * Listener registry for one managed connection. It builds one ConnectionEvent per send and routes
 * it to the callback matching the JCA event type.
 */
public final class ConnectionEventListenerSet
{
	/**
	 * Each list call is synchronized on its own. A size-then-get sequence is not one atomic step.
	 */
	private final List m_listeners = Collections.synchronizedList(new ArrayList());
	private final ManagedConnection m_managedConnection;


	public ConnectionEventListenerSet(ManagedConnection a_conn)
	{
		m_managedConnection = a_conn;
	} //-- ConnectionEventListenerSet(ManagedConnection a_conn) --


	public final void sendEvent(int a_type, Exception a_exception, Object a_connectionHandle)
	{
		//-- quick sanity check to prevent unnecessary object creation --
		if (m_listeners.size() == 0) { return; }

		//-- create the event --
		ConnectionEvent event;
		// The three-argument form attaches the exception only when one was supplied.
		if (a_exception == null)
			event = new ConnectionEvent(m_managedConnection, a_type);
		else
			event = new ConnectionEvent(m_managedConnection, a_type, a_exception);
		// The handle is left unset when null, so listeners must tolerate a missing handle.
		if (a_connectionHandle != null)
			event.setConnectionHandle(a_connectionHandle);

		for (int i = 0; i < m_listeners.size(); i++)
		{
			ConnectionEventListener listener = (ConnectionEventListener)m_listeners.get(i);
			switch (a_type)
			{
				case ConnectionEvent.CONNECTION_CLOSED:
					listener.connectionClosed(event);
					break;

				case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
					listener.localTransactionStarted(event);
					break;

				case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
					listener.localTransactionCommitted(event);
					break;

				case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
					listener.localTransactionRolledback(event);
					break;

				case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
					listener.connectionErrorOccurred(event);
					break;

				// An unknown type is only detected once a listener is registered. With an empty
				// list the early return hides it, and with listeners it throws before any listener
				// is notified.
				default:
					//-- if the event is not one of the ones declared in the JCA
					//-- spec, then we assume that the user meant to use an illegal
					//-- value, and we throw an illegal argument exception
					throw new IllegalArgumentException("Illegal eventType: " + a_type);
			}
		}
	} //-- sendEvent(int a_type, java.lang.Exception a_exception, java.lang.Object a_connectionHandle) --


	public final void addConnectorListener(ConnectionEventListener a_listener)
	{
		// Duplicates are rejected by equals(), so a listener receives each event at most once.
		if (!m_listeners.contains(a_listener))
			m_listeners.add(a_listener);
	} //-- addConnectorListener(ConnectionEventListener a_listener) --


	public final void removeConnectorListener(ConnectionEventListener a_listener)
	{
		m_listeners.remove(a_listener);
	} //-- removeConnectorListener(ConnectionEventListener a_listener) --


	public final void clear()
	{
		m_listeners.clear();
	} //-- clear() --

};
