package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.EISSecurityException;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.manager.ManagerFacade;
import com.drabenix.error.eis.CleanupConnectionFailedException;
import com.drabenix.error.eis.ConnectionDestroyFailedException;
import com.drabenix.error.eis.ConnectionNullException;
import com.drabenix.error.system.AuthenticationCredentialMismatchException;
import com.drabenix.error.system.AuthenticationException;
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
 * Implementation of the ManagedConnection interface for the Connector.
 *
 ***/
public final class ManagedConnectionImpl implements ManagedConnection
{
  /** A ManagerFacade instance which directly communicates with the server. */
  private ManagerFacade m_managerFacade;

  /** Implementation of event listeners. */
  private final ConnectionEventListenerSet m_eventListeners;

  /** The ManagedConnectionFactory that created this ManagedConnection. */
  private final ManagedConnectionFactoryImpl m_managedConnectionFactory;

  /** PrintWriter for logging. */
  private PrintWriter m_logWriter;

  /** Flag to indicate if managed connection has been destroyed or not. */
  private boolean m_destroyed;

  /** Collection of Connection instances associated with this ManagedConnection. */
  private final Set m_connectionSet;

  /** Used for authenticating managed connections. */
  private AuthenticationObject m_authenticationObject;

  /** Mapping key that links ManagedConnection to its pool. */
  private String m_poolKey;

  static final boolean DEBUG = false;

  /**
   * Constructor.
   *
   * @param managedConnectionFactory Factory creating the ManagedConnectionImpl instance.
   * @param subject Subject instance which contains the password credentials.
   * @param managerFacade ManagerFacade instance.
   * @param supportsXA Whether the resource adapter supports XA or not. This is always true.
   * @param supportsLocalTransactions Whether the resource adapter supports local transactions.
   *        This is always true.
   *
   * @exception ResourceException Raised in case there was an error initializing the object.
   */
  ManagedConnectionImpl(ManagedConnectionFactory managedConnectionFactory, Subject subject,
              ManagerFacade managerFacade, boolean supportsXA, boolean supportsLocalTransactions)
    throws ResourceException
  {
    // Fields are assigned before authenticate runs, since credential lookup uses the factory and
    // authentication goes through the facade.
    m_managerFacade = managerFacade;
    m_managedConnectionFactory = (ManagedConnectionFactoryImpl) managedConnectionFactory;
    // Each single add and remove is synchronized on the set.
    m_connectionSet = Collections.synchronizedSet(new HashSet());
    m_eventListeners = new ConnectionEventListenerSet(this);
    authenticate(subject);
  }

  /**
   * Sets an AuthenticationObject instance externally.
   *
   * @param authenticationObject AuthenticationObject with credential details.
   */
  public void setAuthenticationObject(AuthenticationObject authenticationObject)
  {
    // This replaces the credentials used by getUser, getSessionID and getSessionTimeout. Passing
    // null makes isAuthenticated false and makes getUser throw.
    m_authenticationObject = authenticationObject;
  }

  /**
   * Establishes a Connection to a EIS.
   *
   * @param subject Password credentials.
   * @param connectionInfo ConnectionInfo instance.
   *
   * @return Connection to the EIS.
   *
   * @exception ResourceException Generic exception.
   */
  public final Object getConnection(Subject subject, ConnectionRequestInfo connectionInfo)
    throws javax.resource.spi.SecurityException, ResourceException
  {
    checkIfDestroyed();
    final DelegateConnectionImpl connection;

    // no credentials or an empty user name give an unauthenticated connection
    if (subject == null && connectionInfo == null) {
      connection = new DelegateConnectionImpl(this);
    } else if (connectionInfo != null && (((ConnectionRequestInfoImpl) connectionInfo).getUser() == null ||
                                          ((ConnectionRequestInfoImpl) connectionInfo).getUser().length() == 0)) {
      connection = new DelegateConnectionImpl(this);
    } else {
      // In any other case (a subject, or a non-empty user name) this handle is authenticated
      // against the server. Request info, if present, must be a ConnectionRequestInfoImpl.
      final AuthenticationObject authenticationObject = createAuthenticationObject(subject,
                                                                                   (ConnectionRequestInfoImpl) connectionInfo);
      connection = new DelegateConnectionImpl(this, authenticationObject);
    }
    // The handle is registered so that cleanup can invalidate it and closeConnection can drop it.
    addConnection(connection);
    return connection;
  }

  /**
   * Destroys the ManagedConnection.
   *
   * @exception ResourceException Generic exception.
   */
  public final void destroy() throws ResourceException
  {
    try {
      // cleanup runs first because it refuses to run once m_destroyed is set. A second destroy
      // therefore fails in cleanup and is reported as ConnectionDestroyFailedException.
      cleanup();
      m_eventListeners.clear();
      // The flag is set before the facade is closed, so a failing close still leaves this
      // connection marked destroyed and invalid to the pool.
      m_destroyed = true;
      m_managerFacade.close();
      // From here on, execute and getManagerFacade see a null facade.
      m_managerFacade = null;
    } catch (final Exception ex) {
      final ResourceException re = new EISResourceException(new ConnectionDestroyFailedException(ex));
      re.printStackTrace(m_logWriter);
      throw re;
    }
  }

  /**
   * Cleans up the ManagedConnection state.
   */
  public final void cleanup() throws ResourceException
  {
    try {
      checkIfDestroyed();
      // Each handle is removed through the iterator and then invalidated. If an invalidate throws,
      // the loop stops and the remaining handles stay in the set. Calling this after destroy also
      // fails. The set's lock is held for the loop, so handles added or closed meanwhile wait.
      synchronized (m_connectionSet) {
      for(final Iterator iterator = m_connectionSet.iterator(); (iterator != null && iterator.hasNext());) {
        final EISConnection connection = (EISConnection)iterator.next();
        iterator.remove();
        connection.invalidate();
      }
      }
    } catch (final Exception ex) {
      final ResourceException re = new EISResourceException(new CleanupConnectionFailedException(ex));
      re.printStackTrace(m_logWriter);
      throw re;
    }
  }

  /**
   * Associates a new instance of Connection with this managed connection.
   *
   * @param connection Connection instance to be associated with this managed connection.
   */
  public final void associateConnection(Object connection)
      throws ResourceException
  {
    checkIfDestroyed();
    // A null handle, and a handle that is not an EISConnection, are both rejected before anything
    // changes.
    if(connection == null) {
      final ResourceException re = new EISResourceException(new ConnectionNullException());
      re.printStackTrace(m_logWriter);
      throw re;
    }
		EISConnection connectionImpl = null;
    try {
      connectionImpl = (EISConnection) connection;
    } catch(ClassCastException e) {
      final ResourceException re = new ResourceException("Invalid connection object; was expecting a " +
                                                         "com.drabenix.connector.cci.ConnectionImpl, but received " +
                                                         connection.getClass().getName());
      re.setLinkedException(e);
      re.printStackTrace(m_logWriter);
      throw re;
    }
    // The handle itself does the rebinding to this managed connection.
    connectionImpl.associateConnection(this);
  }

  /**
   * Adds a ConnectionEvent listener.
   *
   * @param listener ConnectionEventListener to be added.
   */
  public final void addConnectionEventListener(ConnectionEventListener listener)
  {
    m_eventListeners.addConnectorListener(listener);
  }

  /**
   * Removes a ConnectionEvent listener.
   *
   * @param listener ConnectionEventListener to be removed.
   */
  public final void removeConnectionEventListener(ConnectionEventListener listener)
  {
    m_eventListeners.removeConnectorListener(listener);
  }

  /**
   * Gets the XAResource instance associated with this ManagedConnection.
   *
   * @return XAResource instance.
   *
   * @exception ResourceException Generic exception.
   * @exception NotSupportedException XAResource is not supported by the EIS.
   */
  public final XAResource getXAResource() throws ResourceException, NotSupportedException
  {
    try {
      // Each call returns a new XAResourceImpl. On failure only the message is kept, not the
      // cause.
      return new XAResourceImpl(this);
		} catch (final Exception e) {
			throw new ResourceException(e.getMessage());
		}
  }

  /**
   * Gets a LocalTransaction instance associated with this ManagedConnection.
   *
   * @return LocalTransaction instance.
   *
   * @exception ResourceException Generic exception.
   */
  public LocalTransaction getLocalTransaction() throws ResourceException
  {
    return new LocalTransactionImpl(this);
  }

  /**
   * Gets the metadata associated with this resource adapter.
   *
   * @return ManagedConnectionMetaData instance.
   *
   * @exception ResourceException Generic exception.
   */
  public final ManagedConnectionMetaData getMetaData() throws ResourceException
  {
    checkIfDestroyed();
    return new ManagedConnectionMetaDataImpl(this);
  }

  /**
   * Sets the PrintWriter to be used for logging.
   *
   * @param out PrintWriter.
   *
   * @exception ResourceException Generic exception.
   */
  public final void setLogWriter(PrintWriter out) throws ResourceException
  {
    m_logWriter = out;
  }

  /**
   * Gets the PrintWriter used to log messages.
   *
   * @return PrintWriter that is used to log messages.
   */
  public final PrintWriter getLogWriter() throws ResourceException
  {
    return m_logWriter;
  }

  /**
   * Terminates the ManagedConnection.
   */
  public final void terminate() throws PoolException
  {
    try {
      destroy();
    } catch (final ResourceException e) {
      final PoolException pe = new PoolException("Unable to terminate connection", e);
      pe.printStackTrace(m_logWriter);
      throw pe;
    }
  }

  /**
   * Checks if this <code>ManagedConnectionImpl</code> is valid.
   *
   * @return True if valid.
   */
  public final boolean isValid()
  {
    // Reflects only the destroy flag; a broken server link is not detected here.
    return !isDestroyed();
  }

  /**
   * Resets the state of this <code>ManagedConnectionImpl</code>.
   */
  public final void resetState()
  {
    try {
      // Failures are logged and swallowed, so callers of resetState never see them.
      cleanup();
    } catch (final ResourceException re) {
      re.printStackTrace(m_logWriter);
    }
  }

  /**
   * Gets the ManagedConnectionFactory that created this managed connection.
   *
   * @return ManagedConnectionFactory that created this <code>ManagedConnectionImpl.</code>
   */
  public final ManagedConnectionFactory getManagedConnectionFactory()
  {
    return m_managedConnectionFactory;
  }

  /**
   * Executes a command on the EIS server.
   *
   * @param parameters Parameters for the command.
   *
   * @exception Exception Generic exception.
   */
  public final InputStream execute(Map parameters) throws Exception
  {
    // Must not be called after destroy, which clears the facade.
    return m_managerFacade.execute(parameters);
  }

  /**
   * Determines whether this <code>ManagedConnection</code> instance is destroyed or not.
   *
   * @return True if this ManagedConnectionImpl is destroyed.
   */
  final boolean isDestroyed()
  {
    return m_destroyed;
  }

  /**
   * Sends a connection event.
   *
   * @param event Connection event type.
   * @param ex Exception, if any.
   */
  public final void sendEvent(int event, Exception ex)
  {
    m_eventListeners.sendEvent(event, ex, null);
  }

  /**
   * Sends a connection event.
   *
   * @param event Event type.
   * @param ex Exception, if any.
   * @param connectionHandle Associated Connection instance.
   */
  public final void sendEvent(int event, Exception ex, Object connectionHandle)
  {
    m_eventListeners.sendEvent(event, ex, connectionHandle);
  }

  /**
   * Gets the session identifier.
   *
   * @return Session identifier.
   */
  public final String getSessionID()
  {
    // Returns null without an authentication object; getSessionTimeout likewise falls back to 0.
    return (m_authenticationObject == null) ? null : m_authenticationObject.getSessionID();
  }

  /**
   * Gets the session timeout.
   *
   * @return Session timeout.
   */
  public final long getSessionTimeout()
  {
    return (m_authenticationObject == null) ? 0 : m_authenticationObject.getSessionTimeout();
  }

  /**
   * Gets the ManagerFacade instance.
   *
   * @return ManagerFacade instance.
   */
  public final ManagerFacade getManagerFacade() {
    return m_managerFacade;
  }

  /**
   * Callback method to indicate to the ManagedConnection that the Connection instance that
   * had been associated with it has now been closed.
   *
   * @param connection Connection instance being closed.
   */
  public final void closeConnection(EISConnection connection)
  {
    // The handle is dropped from the set before listeners hear CONNECTION_CLOSED. A listener that
    // cleans up or destroys this connection therefore finds it already gone.
    m_connectionSet.remove(connection);
    sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, connection);
  }

  /**
   * Removes the Connection instance from the internal collection.
   *
   * @param connection Connection to remove.
   */
  public final void removeConnection(EISConnection connection) {
    m_connectionSet.remove(connection);
  }

  /**
   * Adds a Connection instance into the internal collection.
   *
   * @param connection Connection instance to add.
   */
  public final void addConnection(EISConnection connection) {
    m_connectionSet.add(connection);
  }

  /**
   * Used to set the key for mapping this instance to its pool.
   *
   * @param poolKey Key for mapping ManagedConnection and its pool.
   */
  final void setPoolKey(String poolKey) {
    m_poolKey = poolKey;
  }

  /**
   * Used to get the key for mapping this instance to its pool.
   *
   * @return String representing the pool mapping key.
   */
  final String getPoolKey() {
    return m_poolKey;
  }

  /**
   * Ensures that managed connection has not been destroyed.
   *
   * @exception ResourceException Generic exception.
   */
  private final void checkIfDestroyed()
    throws ResourceException
  {
    if(m_destroyed) {
      throw new javax.resource.spi.IllegalStateException("Managed connection is closed or destroyed.");
    }
  }

  /**
   * Creates a new AuthenticationObject instance that can be used to authenticate a
   * server session.
   *
   * @param subject Subject instance.
   * @param connectionInfo Connection information required to get the AuthenticationObject instance.
   *
   * @exception SecurityException Raised when authentication credentials are invalid.
   */
  private final AuthenticationObject createAuthenticationObject(Subject subject,
                                                                ConnectionRequestInfoImpl connectionInfo)
    throws javax.resource.spi.SecurityException
  {
    // This is null only when both subject and request info are null.
    final PasswordCredential passwordCredentials =
        ManagedConnectionFactoryImpl.getPasswordCredential(m_managedConnectionFactory, subject, connectionInfo);
    final AuthenticationObject authenticationObject;
    if (passwordCredentials == null)
    {
      // With no credentials, an empty user and password are used without contacting the server.
      authenticationObject = new AuthenticationObject("", "");
    }
    else
    {
      try
      {
        // connectionInfo is null on the constructor path, so no default database URI is sent then.
        if (connectionInfo == null) {
          authenticationObject =
              (AuthenticationObject) m_managerFacade.authenticate(new AuthenticationObject(passwordCredentials, null));
        } else {
          authenticationObject =
              (AuthenticationObject) m_managerFacade.authenticate(new AuthenticationObject(passwordCredentials,
                                                                                           connectionInfo.getDefaultDatabaseURI()));
        }
      }
      catch (final Exception e)
      {
        // Any failure from the server is reported as EISSecurityException carrying the user name.
        final AuthenticationException ae = new AuthenticationException(e);
        ae.setArguments(passwordCredentials.getUserName(), passwordCredentials.getPassword().toString());
        throw new EISSecurityException(ae);
      }
    }
    return authenticationObject;
  }

  /**
   * Retrieves user credentials from the Subject instance.
   *
   * @param subject Subject instance which contains user credentials.
   *
   * @exception SecurityException Raised if authentication fails.
   */
  private final void authenticate(Subject subject)
    throws javax.resource.spi.SecurityException
  {
    final AuthenticationObject authenticationObject = createAuthenticationObject(subject, null);
    // If credentials are already held, the new ones must match them. On a mismatch the old object
    // is kept, and the error is logged and thrown.
    if(isAuthenticated()) {
      final boolean equals = m_authenticationObject.compareCredentials(authenticationObject);
      if(!equals) {
        final javax.resource.spi.SecurityException se =
            new EISSecurityException(new AuthenticationCredentialMismatchException());
        se.printStackTrace(m_logWriter);
        throw se;
      }
    }
    m_authenticationObject = authenticationObject;
  }

  /**
   * Determines whether this ManagedConnectionImpl is authenticated or not.
   *
   * @return True if this <code>ManagedConnectionImpl</code>is authenticated.
   */
  final boolean isAuthenticated()
  {
    return m_authenticationObject != null;
  }

  /**
   * Gets the user associated with this <code>ManagedConnectionImpl.</code>
   *
   * @return Name of the user who created this <code>ManagedConnectionImpl.</code>
   */
  public String getUser()
  {
    // Requires an authentication object; after setAuthenticationObject(null) this throws
    // NullPointerException.
    return m_authenticationObject.getUserName();
  }

  /**
   * Convenience method to log the method name and the message in one call.
   *
   * @param method Name of the method in which the log statement was invoked.
   * @param message Message to log.
   */
  private final void log(String method, String message)
  {
    // Falls back to standard output when no writer was set.
    if (m_logWriter == null) {
      m_logWriter = new PrintWriter(System.out);
    }
    m_logWriter.println(CLASS_NAME + "(" + this + ")::" + method + "(): " + message);
  }

  static final String CLASS_NAME = ManagedConnectionImpl.class.getName();
}
