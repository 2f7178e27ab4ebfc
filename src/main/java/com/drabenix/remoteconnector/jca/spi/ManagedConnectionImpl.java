package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.error.eis.CleanupConnectionFailedException;
import com.drabenix.error.eis.ConnectionDestroyFailedException;
import com.drabenix.error.eis.ConnectionNullException;
import com.drabenix.error.system.AuthenticationCredentialMismatchException;
import com.drabenix.error.system.AuthenticationException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.EISSecurityException;
import com.drabenix.remoteconnector.jca.cci.EISConnection;
import com.drabenix.remoteconnector.manager.ManagerFacade;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.error.PoolException;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Wraps one ManagerFacade, the physical connection, and tracks every handle issued on it.
 * Construction authenticates. Once destroyed the instance stays unusable.
 */
public final class ManagedConnectionImpl implements ManagedConnection {
    private final ConnectionEventListenerSet m_eventListeners;

    private final ManagedConnectionFactoryImpl m_managedConnectionFactory;

    private ManagerFacade m_managerFacade;
    /**
     * The factory sets this right after construction. printStackTrace calls below pass it as is,
     * and a null writer makes them throw NullPointerException.
     */
    private PrintWriter m_logWriter;
    private boolean m_destroyed;

    private final Set m_connectionSet;

    private AuthenticationObject m_authenticationObject;

    private String m_poolKey;

    static final boolean DEBUG = false;

    ///////////////////////////////////////////////////////////////////////////
    /// Construction Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a managed connection resource record for accessing EIS resources
     *
     * @param managedConnectionFactory - com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl
     * @param subject                    - caller's security information
     * @param supportsXA                 - true if EIS supports XA transactions
     * @param supportsLocalTransactions  - true if EIS supports local transactions
     * @throws ResourceException - generic exception if unable to create physical connection
     */
    ManagedConnectionImpl(ManagedConnectionFactory managedConnectionFactory, Subject subject, ManagerFacade managerFacade, boolean supportsXA, boolean supportsLocalTransactions) throws ResourceException {
        m_managerFacade = managerFacade;

        // The factory must be a ManagedConnectionFactoryImpl, otherwise this throws
        // ClassCastException.
        m_managedConnectionFactory = (ManagedConnectionFactoryImpl) managedConnectionFactory;

        // Synchronized so that single add and remove calls from several handles do not interfere.
        m_connectionSet = Collections.synchronizedSet(new HashSet());

        m_eventListeners = new ConnectionEventListenerSet(this);

        // Must run last, because authentication uses the facade and factory set above. With a null
        // subject this stores an empty-credential object, so after construction
        // m_authenticationObject is never null.
        authenticate(subject);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///
    /// The methods defined in javax.resource.spi.ManagedConnection
    ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a connection handle for the underlying physical connection. The ConnectionFactory
     * layer calls this method to create a connection handle for a physical connection
     *
     * @param subject               - caller's security information
     * @param connectionRequestInfo - additional resource adapter specific connection request information
     * @return connection instance representing physical connection
     * @see javax.resource.spi.ManagedConnection#getConnection(Subject subject, ConnectionRequestInfo connectionRequestInfo)
     */
    public final Object getConnection(Subject subject, ConnectionRequestInfo connectionRequestInfo) throws javax.resource.spi.SecurityException, ResourceException {
        checkIfDestroyed();

        DelegateConnectionImpl c;

        // Handles with no subject and no info, or with info carrying an empty or null user, share
        // this connection's own identity. Any other request authenticates separately for the
        // handle.
        if (subject == null && connectionRequestInfo == null) {
            c = new DelegateConnectionImpl(this);
        } else if (connectionRequestInfo != null && (((ConnectionRequestInfoImpl) connectionRequestInfo).getUser() == null || ((ConnectionRequestInfoImpl) connectionRequestInfo).getUser().length() == 0)) {
            // if this managed connection was created with a subject that had a user specified, make sure the cri does not specify a user (as the info
            // object is created with the default user attribute which is the user under which the factory was created.  The user in the managed connection
            // will define the actual user.  If we didn't do this check, then there would be no ManagedConnection matches for a pooled managed connection

            c = new DelegateConnectionImpl(this);
        } else {
            // The subject may be null here. The credential then comes from the request info.
            AuthenticationObject authenticationObject = createAuthenticationObject(subject, (ConnectionRequestInfoImpl) connectionRequestInfo);

            c = new DelegateConnectionImpl(this, authenticationObject);
        }

        // Registered so that cleanup can invalidate it later.
        addConnection(c);

        return c;
    }

    /**
     * Closes a physical connection and frees all resources allocated to physical connection. The ConnectionManager layer
     * (e.g. application server) uses this method to clean-up a physical connection.
     *
     * @throws ResourceException - generic exception if unable to cleanup the physical connection
     * @see javax.resource.spi.ManagedConnection#destroy()
     */
    public final void destroy() throws ResourceException {
        try {
            // Must come before m_destroyed is set, because cleanup rejects a destroyed connection.
            // For the same reason a second destroy fails with ConnectionDestroyFailedException.
            cleanup();

            m_eventListeners.clear();

            m_destroyed = true;

            // If close throws, the connection already counts as destroyed but keeps its facade
            // reference.
            m_managerFacade.close();

            m_managerFacade = null;
        } catch (Exception ex) {
            ResourceException re = new EISResourceException(new ConnectionDestroyFailedException(ex));

            re.printStackTrace(m_logWriter);

            throw re;
        }
    }

    /**
     * Clean-up a physical connection and frees internal resources allocated. The ConnectionManager layer (e.g.
     * application server) uses this method when the physical connection is returned to the available pool.
     *
     * @throws ResourceException - generic exception if unable to cleanup the physical connection
     * @see javax.resource.spi.ManagedConnection#cleanup()
     */
    public final void cleanup() throws ResourceException {
        try {
            checkIfDestroyed();

            // The set's lock is held while it is walked, so handles added or closed meanwhile wait.
            synchronized (m_connectionSet) {
            Iterator iterator = m_connectionSet.iterator();

            // Each handle leaves the set before it is invalidated. If one invalidate throws, the
            // remaining handles stay in the set.
            while (iterator != null && iterator.hasNext()) {
                EISConnection connection = (EISConnection) iterator.next();

                iterator.remove();

                connection.invalidate();
            }
            }
        } catch (Exception ex) {
            ResourceException re = new EISResourceException(new CleanupConnectionFailedException(ex));

            re.printStackTrace(m_logWriter);

            throw re;
        }
    }

    /**
     * Associates a connection handle with a ManagedConnection instance
     *
     * @param connection - instance of the connection handle
     * @throws ResourceException - generic exception if unable to associate the connection handle with a managed connection
     * @see javax.resource.spi.ManagedConnection#associateConnection(Object connection)
     */
    public final void associateConnection(Object connection) throws ResourceException {
        checkIfDestroyed();

        if (connection == null) {
            ResourceException re = new EISResourceException(new ConnectionNullException());

            re.printStackTrace(m_logWriter);

            throw re;
        }

        EISConnection connectionImpl = null;

        try {
            connectionImpl = (EISConnection) connection;
        } catch (ClassCastException e) {
            ResourceException re = new ResourceException("Invalid connection object; was expecting a com.drabenix.remoteconnector.cci.ConnectionImpl, but received " + connection.getClass().getName());

            re.setLinkedException(e);

            re.printStackTrace(m_logWriter);

            throw re;
        }

        connectionImpl.associateConnection(this);
    }

    /**
     * Add a connection event listener to the event notification list.
     *
     * @param connectionEventListener to add to the event notification list
     * @see javax.resource.spi.ManagedConnection#addConnectionEventListener(ConnectionEventListener connectionEventListener)
     */
    public final void addConnectionEventListener(ConnectionEventListener connectionEventListener) {
        m_eventListeners.addConnectorListener(connectionEventListener);
    }

    /**
     * Remove a connection event listener from the event notification list.
     *
     * @param connectionEventListener to remove from the event notification list
     * @see javax.resource.spi.ManagedConnection#removeConnectionEventListener(ConnectionEventListener connectionEventListener)
     */
    public final void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
        m_eventListeners.removeConnectorListener(connectionEventListener);
    }

    public final XAResource getXAResource() throws ResourceException, NotSupportedException {
        // XA is never offered. Only local transactions are available.
        throw new NotSupportedException("XA operations are not supported.");
    }

    /**
     * Get the local transaction for the managed connection
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        // A new LocalTransactionImpl is returned on each call, and there is no destroyed check
        // here.
        return new LocalTransactionImpl(this);
    }

    /**
     * Return the metadata for the managed connection. This metadata contain information about the EIS database.  You may
     * need to consult the vendor's documentation for additional information.
     */
    public final ManagedConnectionMetaData getMetaData() throws ResourceException {
        checkIfDestroyed();

        return new ManagedConnectionMetaDataImpl(this);
    }

    /**
     * Set the printwriter to use for various adapter messages
     */
    public final void setLogWriter(PrintWriter out) throws ResourceException {
        m_logWriter = out;
    }

    /**
     * Get the printwriter to use for various adapter messages
     */
    public final PrintWriter getLogWriter() throws ResourceException {
        return m_logWriter;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///
    /// Pooled object methods
    ///
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Call destroy() to terminate this object.
     *
     * @throws PoolException - generic exception if this object cannot be terminated
     */
    public final void terminate() throws PoolException {
        try {
            destroy();
        } catch (ResourceException re) {
            PoolException pe = new PoolException("Unable to terminate connection", re);

            pe.printStackTrace(m_logWriter);

            throw pe;
        }
    }

    /**
     * Return a boolean to indicate whether this object is valid or not.
     */
    public final boolean isValid() {
        return !isDestroyed();
    }

    /**
     * Call cleanup() to reset the state of this object.
     */
    public final void resetState() {
        // Failures are only logged. The pool caller sees no exception.
        try {
            cleanup();
        } catch (ResourceException re) {
            re.printStackTrace(m_logWriter);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///
    /// Other methods of ManagedConnectionImpl.
    ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get the ManagedConnectionFactoryImpl instance defining the ManagedConnection
     */

    public final ManagedConnectionFactory getManagedConnectionFactory() {
        return m_managedConnectionFactory;
    }

    public final InputStream execute(Map map) throws Exception {
        // Works only before destroy, which sets the facade to null.
        return m_managerFacade.execute(map);
    }


    /**
     * Return true if the ManagedConnection has been destroyed.
     */
    final boolean isDestroyed() {
        return m_destroyed;
    }

    /**
     * Send an event to all the connector event listeners
     *
     * @param type      integer describing type of event
     * @param exception optional argument for event
     */
    public final void sendEvent(int type, Exception exception) {
        m_eventListeners.sendEvent(type, exception, null);
    }

    /**
     * Send an event to all the connector event listeners
     *
     * @param type             integer describing type of event
     * @param exception        optional argument for event
     * @param connectionHandle optional argument for event
     */
    public final void sendEvent(int type, Exception exception, Object connectionHandle) {
        m_eventListeners.sendEvent(type, exception, connectionHandle);
    }

    /**
     * Return the session ID that was handed back from the remote server on
     * authentication.  If we haven't been authenticated yet, then return null.
     */
    public final String getSessionID() {
        return (m_authenticationObject == null) ? null : m_authenticationObject.getSessionID();
    }

    /**
     * Return the session timeout.  If we haven't been authenticated, then
     * return 0.
     */
    public final long getSessionTimeout() {
        return (m_authenticationObject == null) ? 0 : m_authenticationObject.getSessionTimeout();
    }

    /**
     * Return the ManagerFacade if we need to do something more custom
     */
    public final ManagerFacade getManagerFacade() {
        return m_managerFacade;
    }

    /**
     * Remove the connection and notify the listeners that it was closed.
     */
    public final void closeConnection(EISConnection connection) {
        // Unlike removeConnection, this also sends CONNECTION_CLOSED to the listeners with the
        // handle.
        m_connectionSet.remove(connection);

        sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, connection);
    }

    public final void removeConnection(EISConnection connection) {
        m_connectionSet.remove(connection);
    }

    public final void addConnection(EISConnection connection) {
        m_connectionSet.add(connection);
    }

    /////////////////////////////////////////////////////////////////////////
    ////
    //// Pool Methods
    ////
    /////////////////////////////////////////////////////////////////////////

    final void setPoolKey(String poolKey) {
        m_poolKey = poolKey;
    }

    final String getPoolKey() {
        return m_poolKey;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///
    /// Private Methods
    ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Throw an exception if the connection is destroyed.
     */
    private final void checkIfDestroyed() throws ResourceException {
        // Destroyed is terminal. Nothing clears this flag.
        if (m_destroyed) {
            throw new javax.resource.spi.IllegalStateException("Managed connection is closed or destroyed.");
        }
    }

    /**
     * Given the set of credentials info, see if we can create an authentication object
     */
    private final AuthenticationObject createAuthenticationObject(Subject subject, ConnectionRequestInfoImpl connectionInfo) throws javax.resource.spi.SecurityException {
        AuthenticationObject authenticationObject;

        PasswordCredential passwordCredentials = ManagedConnectionFactoryImpl.getPasswordCredential(m_managedConnectionFactory, subject, connectionInfo);

        // With no credential, an object with an empty name and password is used. It still counts
        // as authenticated.
        if (passwordCredentials == null) {
            authenticationObject = new AuthenticationObject("", "");
        } else {
            try {
                if (connectionInfo == null) {
                    authenticationObject = (AuthenticationObject) m_managerFacade.authenticate(new AuthenticationObject(passwordCredentials, null));
                } else {
                    // With request info, its default database URI travels with the credential.
                    authenticationObject = (AuthenticationObject) m_managerFacade.authenticate(new AuthenticationObject(passwordCredentials, connectionInfo.getDefaultDatabaseURI()));
                }
            } catch (Exception e) {
                AuthenticationException ae = new AuthenticationException(e);

                //security information wrong!
                ae.setArguments(passwordCredentials.getUserName(), passwordCredentials.getPassword().toString());

                throw new EISSecurityException(ae);
            }
        }

        return authenticationObject;
    }

    /**
     * Verify that the user and password supplied for this connection is correct.
     */
    private final void authenticate(Subject subject) throws javax.resource.spi.SecurityException {
        AuthenticationObject authenticationObject = createAuthenticationObject(subject, null);

        // A connection that is already authenticated may only be authenticated again with matching
        // credentials.
        if (isAuthenticated() && m_authenticationObject.compareCredentials(authenticationObject) == false) {
            javax.resource.spi.SecurityException se = new EISSecurityException(new AuthenticationCredentialMismatchException());
            se.printStackTrace(m_logWriter);
            throw se;
        }

        m_authenticationObject = authenticationObject;
    }

    /**
     * Return true if this connection has been authenticated
     */
    final boolean isAuthenticated() {
        return m_authenticationObject != null;
    }

    public String getUser() {
        // This relies on m_authenticationObject being set, which construction always ensures.
        return m_authenticationObject.getUserName();
    }

    ///////////////////////////////////////////////////////////////////////////
    //// Utilities
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Write out a message to the logger
     *
     * @param method  method name
     * @param message logging message
     */
    private final void log(String method, String message) {
        // Falls back to System.out and keeps it as the log writer from then on.
        if (m_logWriter == null)
            m_logWriter = new PrintWriter(System.out);

        m_logWriter.println(CLASS_NAME + "(" + this + ")::" + method + "(): " + message);
    }

    static final String CLASS_NAME = ManagedConnectionImpl.class.getName();
}
