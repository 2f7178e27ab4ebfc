/*
 * Application-level connection handle that wraps a ManagedConnectionImpl and forwards work to it.
 * A handle is valid while its managed connection reference is non-null. close and invalidate clear
 * that reference, after which every method guarded by checkIfValid throws IllegalStateException.
 * Interactions and local transactions use the handle's own AuthenticationObject session when one
 * is set, and otherwise the managed connection's. associateConnection moves the handle to another
 * managed connection and drops its own session and cached transaction.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.error.eis.AnonymousTransactionAttemptException;
import com.drabenix.error.eis.ConnectionClosedException;
import com.drabenix.util.AuthenticationObject;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ConnectionImpl
	implements	EISConnection {
    private ManagedConnectionImpl	m_managedConnection;
	private AuthenticationObject	m_authenticationObject;
	/**
	 * Created lazily by getLocalTransaction and reused until the handle is invalidated or moved to
	 * another managed connection.
	 */
	private LocalTransactionImpl	m_localTransaction;
    static final boolean            DEBUG           = false;
	static final String				CLASS_NAME		= ConnectionImpl.class.getName();
    
	protected ConnectionImpl(ManagedConnectionImpl managedConnection) {
		this(managedConnection, null);
	}

	protected ConnectionImpl(
			ManagedConnectionImpl	managedConnection,
			AuthenticationObject	authenticationObject) {
		assert managedConnection!=null:"ConnectionImpl::<init>: managedConnection is null.";
		m_managedConnection = managedConnection;	
		// The managed connection gets the same authentication object, which is null when the
		// one-argument constructor is used.
		m_managedConnection.setAuthenticationObject(authenticationObject);
		m_authenticationObject	= authenticationObject;
		m_localTransaction		= null;
	}

	public ManagedConnectionImpl getManagedConnection() {
		return m_managedConnection;
	}

	public Interaction createInteraction() throws ResourceException {
		checkIfValid();
		return new InteractionImpl(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		checkIfValid();
		// A local transaction needs a session, so the call is refused when neither the handle nor
		// its managed connection has one.
		if(getSession()==null)
			throw new EISResourceException(new AnonymousTransactionAttemptException());
		if (m_localTransaction==null) {
			m_localTransaction = new LocalTransactionImpl(this);
		}
		return m_localTransaction;
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		checkIfValid();
		throw new NotSupportedException("getResultSetInfo is not supported.");
	}

	public void close() throws ResourceException {
		// A second close finds the reference already cleared and throws instead of returning
		// quietly.
		if (m_managedConnection==null)
			throw new EISResourceException(new ConnectionClosedException());
		try {
			m_managedConnection.closeConnection(this);
		} finally {
			// Placed in finally so the handle becomes unusable even when the managed connection
			// fails to close it.
			invalidate();
		}
	}

	public boolean isClosed() {
		return m_managedConnection==null;
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		checkIfValid();
		return new ConnectionMetaDataImpl(m_managedConnection);
	}

	public void associateConnection(ManagedConnectionImpl managedConnection) throws ResourceException {
		checkIfValid();
		// The handle leaves its old managed connection before joining the new one. Its session and
		// transaction are then cleared because they were tied to the old connection.
		m_managedConnection.removeConnection(this);
		managedConnection.addConnection(this);
		m_managedConnection		= managedConnection;
		m_authenticationObject	= null;
		m_localTransaction		= null;
	}

	public final void invalidate() {
		m_managedConnection		= null;
		m_authenticationObject	= null;
		m_localTransaction		= null;
	}

	public void setSessionID(String sessionID) throws ResourceException {
		// A null or empty id clears the handle's session, so getSession falls back to the managed
		// connection's session. Otherwise only the id matters: zero and empty strings fill the
		// other AuthenticationObject fields.
		if((sessionID==null)||(sessionID.length()==0))
			m_authenticationObject = null;
		else
			m_authenticationObject	= new AuthenticationObject(sessionID, 0L, "", "");
	}

	public String getSessionID() throws ResourceException {
		return getSession();
	}

	final String getSession() {
		// Example: after setSessionID("abc") this returns "abc" whatever the managed connection
		// holds; after setSessionID("") it returns the managed connection's id.
		return m_authenticationObject==null?
			m_managedConnection.getSessionID():
			m_authenticationObject.getSessionID();
	}

	private final void checkIfValid() {
		if (m_managedConnection==null)
			throw new IllegalStateException("The connection is invalid.");
	}

	private final void log(String method, String message) {
		System.out.println(new StringBuffer(CLASS_NAME).append("(").append(toString()).append(")::").append(method).append("(): ").append(message).toString());
    }
}
