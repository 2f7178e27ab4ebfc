package com.drabenix.connector.jca.cci;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;

/**
 * <para>
 * This class represents local transactions on CCI connections. Once commit or rollback
 * is called the current local transaction is complete.
 * </para>
 * 
 * <para>
 * Local Transactions will only be allowed if an authenticated session is available.
 * </para>
 */
public final class LocalTransactionImpl
	extends com.drabenix.connector.jca.spi.LocalTransactionImpl
	implements LocalTransaction {

    private final ConnectionImpl m_connection;
    private static final boolean		 DEBUG		= false;
	private static final String			 CLASS_NAME	= LocalTransactionImpl.class.getName();
    
	/**
	 * ConnectionImpl.getLocalTransaction creates this only after checking that a session exists.
	 */
	LocalTransactionImpl(ConnectionImpl connection) throws ResourceException {
		super(connection.getManagedConnection());
		m_cciTransaction = true;
		m_connection = connection;
	}

	/**
	 * Forwards the call to the parent implementation and fires a LOCAL_TRANSACTION_STARTED event.
	 * An exception, if any, will be wrapped in the sent event and will be thrown after the event
	 * has been distributed.
	 * 
	 * @throws ResourceException
	 */
    public void begin() throws ResourceException {
		// Only ResourceException is held back. Any other exception propagates without an event
		// being sent.
		ResourceException errorException = null;
		try {
			super.begin();
		} catch (ResourceException e) {
			errorException = e;
		}
		// The event is sent on failure too, carrying the exception, so listeners learn the outcome
		// before the caller sees it.
		m_managedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED, errorException);
		if (errorException!=null)
			throw errorException;
    }


	/**
	 * Forwards the call to the parent implementation and fires a LOCAL_TRANSACTION_COMMITTED event.
	 * An exception, if any, will be wrapped in the sent event and will be thrown after the event
	 * has been distributed.
	 * 
	 * @throws ResourceException
	 */
    public void commit() throws ResourceException {
			// Same order as begin: the COMMITTED event goes out with the error, or with null on
			// success, before the error is rethrown.
			ResourceException errorException = null;
			try {
				super.commit();
			} catch (ResourceException e) {
				errorException = e;
			}
			m_managedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, errorException);
			if (errorException!=null)
            	throw errorException;
    }


	/**
	 * Forwards the call to the parent implementation and fires a LOCAL_TRANSACTION_ROLLEDBACK event.
	 * An exception, if any, will be wrapped in the sent event and will be thrown after the event
	 * has been distributed.
	 * 
	 * @throws ResourceException
	 */
    public void rollback() throws ResourceException {
		// Same order as begin, using the ROLLEDBACK event.
		ResourceException errorException = null;
		try {
			super.rollback();
		} catch (ResourceException e) {
			errorException = e;
		}
			m_managedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, errorException);
			if (errorException!=null)
            	throw errorException;
    }

	/** 
	 * 
	 * @return the session id used as a response object when about to execute a transaction function
	 * @throws ResourceException - if the session id is invalid
	 */
	protected final String getSessionID() throws ResourceException {

		// Uses the handle's own session, otherwise its managed connection's. The inherited lookup
		// is used only when both are null.
		String sessionID = m_connection.getSession();

		if (sessionID == null) {
			// Use the default logic if this connection has no authentication object.
			sessionID = super.getSessionID();
		}
		return sessionID;
	}


	private void log(String method, String message) {
		String	logMessage	=
					new StringBuffer(CLASS_NAME).append("::").append(method)
												.append("(): ").append(message)
												.append(".").toString();

		try {
			m_managedConnection.getLogWriter().println(logMessage);
		} catch (ResourceException rE) {
			rE.printStackTrace();
			System.out.println(logMessage);
		}
    }
}
