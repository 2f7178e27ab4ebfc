package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.error.eis.AnonymousTransactionAttemptException;
import com.drabenix.error.eis.ConnectionClosedException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;
import com.drabenix.util.AuthenticationObject;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

/**
 * <p>Provides a Connection object that acts as a wrapper of ManagedConnectionImpl object.
 * ConnectionImpl object is the handle to the underlying ManagedConnectionImpl object.
 * Once an interaction is active, all calls to the connection's underlying
 * ManagedConnectionImpl object are directed to that instance.
 */
public class ConnectionImpl implements EISConnection {

    /**
     * <code>m_managedConnection</code> is a reference to
     * a ManagedConnectionImpl object.
     */
    private ManagedConnectionImpl m_managedConnection;

    /**
     * Per-handle session override. When it is null, the managed connection's session is used. It
     * is cleared by invalidate() and by reassociation.
     */
    private AuthenticationObject m_authenticationObject;

    /**
     * <code>m_localTransaction</code> is a reference to a LocalTransactionImpl instance.
     * If this ConnectionImpl doesn't participate in a transaction, the value is null.
     */
    private LocalTransactionImpl m_localTransaction;

    static final boolean DEBUG = false;
    static final String CLASS_NAME = ConnectionImpl.class.getName();

    /**
     * Create a ConnectionImpl object.
     *
     * @param managedConnection a ManagedConnectionImpl object.
     */
    protected ConnectionImpl(ManagedConnectionImpl managedConnection) {
        this(managedConnection, null);
    }

    /**
     * Create a ConnectionImpl object.
     *
     * @param managedConnection a ManagedConnectionImpl object.
     */
    protected ConnectionImpl(ManagedConnectionImpl managedConnection,AuthenticationObject pAuthenticationObject) {
        // Checked only when assertions are enabled. Otherwise a null managed connection makes the
        // handle report itself as already closed.
        assert managedConnection != null : "ConnectionImpl::<init>: managedConnection is null.";

        m_managedConnection = managedConnection;
        m_authenticationObject = pAuthenticationObject;
        m_localTransaction = null;
    }

    /**
     * Returns this ConnectionImpl's managed connection.
     *
     * @return the ManagedConnectionImpl object associated with this ConnectionImpl.
     */
    public ManagedConnectionImpl getManagedConnection() {
        return m_managedConnection;
    }

    /**
     * Create an Interaction that communicates with an external system.
     *
     * @return an Interaction object.
     *
     * @throws ResourceException if Interaction object cannot be created.
     */
    public Interaction createInteraction() throws ResourceException {
        // Check if this ConnectionImpl is valid
        checkIfValid();
        // Create and return an Interaction object for this Connection
        return new InteractionImpl(this);
    }

    /**
     * Create a LocalTransaction that creates transactions
     * that are resource manager local transactions.
     *
     * @return an LocalTransaction object.
     *
     * @throws ResourceException if the connection has no session.
     */
    public LocalTransaction getLocalTransaction ()
    throws ResourceException {
        // Check if this ConnectionImpl is valid
        checkIfValid();
        // A local transaction needs a session, from either the override or the managed connection.
        // Without one the request is refused.
        if (getSession() == null)
            throw new EISResourceException(new AnonymousTransactionAttemptException());

        // One LocalTransactionImpl per handle, reused on later calls until invalidate() or
        // reassociation clears it.
        if (m_localTransaction==null){
            m_localTransaction = new LocalTransactionImpl(this);
        }
        return m_localTransaction;
    }

    /**
     * The getResultSetInfo method retrieves information about the supported
     * getResultSetInfo behaviour.
     *
     * @return a ResultSetInfo instance.
     *
     * @throws ResourceException Failed to get the metadata information.
     */
    public ResultSetInfo getResultSetInfo() throws ResourceException {
        // Check if this ConnectionImpl is valid
        checkIfValid();
        // The validity check runs first, so a closed handle reports IllegalStateException rather
        // than NotSupportedException.
        throw new NotSupportedException("getResultSetInfo is not supported.");
    }

    /**
     * Close the ConnectionImpl.
     *
     * @throws ResourceException Failed to close physical connection.
     */
    public void close() throws ResourceException {
        // Closing an already closed handle throws instead of being ignored.
        if (m_managedConnection == null)
            throw new EISResourceException(new ConnectionClosedException());
        // invalidate() runs in finally, so the handle becomes unusable even when the managed close
        // throws.
        try {
            m_managedConnection.closeConnection(this);
        } finally {
            invalidate();
        }
    }

    /**
     * Indicates if this ConnectionImpl is closed, i.e. has been invalidated...
     *
     * @return <code>true</code> if this ConnectionImpl was closed. <code>false</code> otherwise.
     */
    public boolean isClosed() {
        // Closed means invalidated, either by close() or directly through invalidate().
        return (m_managedConnection == null);
    }

    /**
     * Retrieves the meta data for this Connection.
     *
     * @return metadata for this Connection instance.
     *
     * @throws ResourceException Failed to get Connection MetaData.
     */
    public ConnectionMetaData getMetaData() throws ResourceException {
        // Check if this ConnectionImpl is valid
        checkIfValid();
        return new ConnectionMetaDataImpl(m_managedConnection);
    }

    /**
     * Associate with the specified managed connection.
     *
     * @param managedConnection the managed connection to which the
     *                          connection is reassociated.
     *
     * @throws ResourceException If error occurs.
     */
    public void associateConnection(ManagedConnectionImpl managedConnection)
    throws ResourceException {
        // Check if this ConnectionImpl is valid
        checkIfValid();
        //remove this ConnectionImpl from existing ManagedConnection.
        m_managedConnection.removeConnection(this);
        //reassociate this ConnectionImpl to managedConnection.
        managedConnection.addConnection(this);
        //set this new ManagedConnectionImpl to m_managedConnection.
        m_managedConnection = managedConnection;
        //invalidate() not called
        m_authenticationObject = null;
        // The handle is removed from the old managed connection before it is added to the new one.
        // The session override and transaction belonged to the old connection, so both are dropped
        // here, while the handle itself stays valid.
        m_localTransaction = null;
    }

    /**
     * Invalidate this Connection so that this connection cannot be used.
     */
    public final void invalidate() {
        // After this, checkIfValid() rejects every operation and close() throws on a second call.
        m_managedConnection = null;
        m_authenticationObject = null;
        m_localTransaction = null;
    }


    /**
     * Set a custom session ID.  If a session ID is not supplied,
     * the session of the managed connection is used.
     *
     * @param session  the custom session ID to use for the connection.
     *
     * @throws ResourceException If unable to set the session ID
     */
    public void setSessionID(String session)
        throws ResourceException {
        // A null or empty ID clears the override, so the managed connection's session applies
        // again.
        if ((session == null) || (session.length() == 0)) {
            m_authenticationObject = null;
        } else {

            // Only the session ID is meaningful here. The other AuthenticationObject fields are
            // set to zero and empty strings.
            m_authenticationObject =
                    new AuthenticationObject(session, 0, "", "");
        }
    }


    /**
     * Get the session handle for this connection.
     *
     * @return the session handle
     * @throws ResourceException if session handle cannot be obtained.
     */
    public String getSessionID() throws ResourceException {
        // Check if this ConnectionImpl is valid
        checkIfValid();
        return getSession();
    }

    final String getSession() {
        // The override, when present, wins over the managed connection's session.
        return (m_authenticationObject == null) ?
               m_managedConnection.getSessionID() :
               m_authenticationObject.getSessionID();
    }

    /**
     * Check if this ConnectionImpl is valid.
     *
     * @throws IllegalStateException if this connection was invalidated.
     */
    private final void checkIfValid() {
        // Throws the unchecked IllegalStateException, not a ResourceException.
        if (m_managedConnection == null) {
            throw new IllegalStateException("The connection is invalid.");
        }
    }

    /**
     * Log method.
     *
     * @param methodName Name for the method.
     * @param message    any additional information.
     */
    private final void log(String methodName, String message) {
        // Writes to standard output, tagged with the class name and this handle's toString().
        System.out.println(CLASS_NAME +
                           "(" + this.toString() +
                           ")::" + methodName +
                           "(): " + message);
    }

}
