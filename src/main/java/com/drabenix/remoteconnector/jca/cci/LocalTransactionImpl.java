/*
 * Wraps the SPI local transaction of a CCI connection so that each of begin, commit and rollback
 * first delegates to the superclass and then reports the matching LOCAL_TRANSACTION event on the
 * managed connection, whether or not the delegate failed. The session id comes from the owning
 * connection first.
 */
package com.drabenix.remoteconnector.jca.cci;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;

final
public class LocalTransactionImpl
   extends com.drabenix.remoteconnector.jca.spi.LocalTransactionImpl
   implements LocalTransaction
{
	private final ConnectionImpl m_connection;

	private static final boolean DEBUG = false;
	private static final String CLASS_NAME = LocalTransactionImpl.class.getName();	

	/**
	 * The connection must not be null: its managed connection is handed to the superclass before
	 * the field is assigned.
	 */
	LocalTransactionImpl( final ConnectionImpl connection )
	   throws ResourceException
	{
		super( connection.getManagedConnection() );

		m_cciTransaction = true;
		m_connection = connection;
	}

	public void begin()
	   throws ResourceException 
	{
		ResourceException errorException = null;
		
		try
		{
			super.begin();
		}
		catch ( ResourceException e )
		{
			errorException = e;
		}

		// The event is sent even when super.begin() failed. The caught exception goes with it as
		// the event's error, or null on success, and is then rethrown.
		m_managedConnection.sendEvent( ConnectionEvent.LOCAL_TRANSACTION_STARTED, errorException );

		if ( errorException != null )
		{
			throw errorException;
		}
	}

	public void commit()
	   throws ResourceException 
	{
		ResourceException errorException = null;
		
		try
		{
			super.commit();
		}
		catch ( ResourceException e )
		{
			errorException = e;
		}
		
		m_managedConnection.sendEvent( 
				ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, errorException );

		if ( errorException != null )
		{
			throw errorException;
		}
	}

	public void rollback()
	   throws ResourceException 
	{
		ResourceException errorException = null;
		
		try
		{
			super.rollback();
		}
		catch ( ResourceException e )
		{
			errorException = e;
		}
		
		m_managedConnection.sendEvent( 
				ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, errorException );

		if ( errorException != null )
		{
			throw errorException;
		}
	}

	/**
	 * Prefers the session held by the CCI connection and falls back to the superclass's session
	 * only when the connection has none.
	 */
	protected final String getSessionID() 
		throws ResourceException
	{
		String sessionID = m_connection.getSession();

		if ( sessionID == null )
		{
			sessionID = super.getSessionID();
		}

		return sessionID;
	}
	
	private void log(String method, String message)
	{
		String logMessage = CLASS_NAME + "::" + method + "(): " + message + ".";

		try
		{
			m_managedConnection.getLogWriter().println( logMessage );
		}
		catch ( ResourceException rE )
		{
			rE.printStackTrace();
			System.out.println( logMessage );
		}
	}
}
