package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.manager.IPMapper;
import com.drabenix.connector.manager.ManagerFacade;
import com.drabenix.error.PoolException;
import com.drabenix.error.eis.CreateFactoryFailedException;
import com.drabenix.util.io.EmptyPrintWriter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Factory for managed connections.
 *
 ***/
public final class ManagedConnectionFactoryImpl implements ManagedConnectionFactory, Serializable
{
  /** Name of the host where the remote server is running. */
	private String m_remoteHost;
	/** Port number where the remote server is running. */
  private int m_remotePort;
  /** Port number where the client side will be listening - depends on the protocol implementation. */
  private int m_listenPort;
  /** Writer to which all logging will go to. */
  private PrintWriter m_printWriter;
  /** Reference to the delegate factory. */
  private DelegateConnectionFactoryImpl m_delegateConnectionFactory;

  /**
   * Default constructor.
   */
  public ManagedConnectionFactoryImpl() {}

  /**
   * Constructor.
   *
   * @param remoteHost Name of host where the remote server is running.
   * @param remotePort Port where server is running.
   * @param listenPort The port where client is listening.
   */
  public ManagedConnectionFactoryImpl(String remoteHost, int remotePort, int listenPort)
  {
    m_remoteHost = remoteHost;
    m_remotePort = remotePort;
    m_listenPort = listenPort;
  }

  /**
   * Creates a Connection Factory instance.
   *
   * @return Generic Java Object that represents the connection factory.
   *
   * @exception ResourceException Generic exception.
   */
  public final synchronized Object createConnectionFactory() throws ResourceException
  {
		// The delegate is built once and cached, and later calls return the same object.
		// Synchronization keeps two threads from each building a delegate.
		if (m_delegateConnectionFactory == null)
		{
			try
			{
				// This variant supplies its own ConnectionManagerImpl bound to this factory. A
				// pool failure while building it is reported as CreateFactoryFailedException.
				final ConnectionManager connectionManager = new ConnectionManagerImpl(this);
				m_delegateConnectionFactory = new DelegateConnectionFactoryImpl(this, connectionManager);
			}
			catch (final PoolException e) { throw new EISResourceException(new CreateFactoryFailedException(e)); }
		}
		return m_delegateConnectionFactory;
  }

  /**
   * Creates a Connection Factory instance.
   *
   * @param connectionManager ConnectionManager to be associated with the connection factory.
   *
   * @return Generic Java Object representing the ConnectionFactory.
   */
  public final Object createConnectionFactory(ConnectionManager connectionManager)
    throws ResourceException
	{
		// The connectionManager argument only takes effect on the call that creates the delegate.
		// Once a delegate exists it is returned as is, whatever manager is passed.
		if (m_delegateConnectionFactory == null) {
			m_delegateConnectionFactory = new DelegateConnectionFactoryImpl(this, connectionManager);
		}
		return m_delegateConnectionFactory;
	}

  /**
   * Creates a new managed connection to the underlying EIS.
   *
   * @param subject Subject.
   * @param connectionInfo Connection information.
   *
   * @return ManagedConnection instance.
   *
   * @exception ResourceException Generic exception.
   */
  public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo connectionInfo)
    throws ResourceException
  {
    // Set once the facade has connected, so that a later failure disconnects it again.
    ManagerFacade connectedFacade = null;
    try
    {
      // Keys are "port", "remoteHost" and "remotePort", with values as strings. A null host fails
      // here because Properties rejects null values, and it surfaces as EISResourceException.
      final Properties properties = new Properties();
      properties.setProperty("port", Integer.toString(m_listenPort));
      properties.setProperty("remoteHost", m_remoteHost);
      properties.setProperty("remotePort", Integer.toString(m_remotePort));
      final ManagerFacade managerFacade;
      // The host "*local*" together with both ports set to -1 selects an in-process connection.
      // Any other combination connects over the network using the properties above.
      if (m_remoteHost.equals("*local*") && m_listenPort == -1 && m_remotePort == -1) {
        managerFacade = new ManagerFacade();
        managerFacade.connectLocal();
      } else {
        managerFacade = new ManagerFacade();
        managerFacade.connect(properties, getLogWriter());
      }
      connectedFacade = managerFacade;
      // The connection authenticates the subject in its constructor, so bad credentials fail here
      // and are wrapped like any other error, once the facade is disconnected.
      final ManagedConnectionImpl mci = new ManagedConnectionImpl(this, subject, managerFacade, true, true);
      mci.setLogWriter(getLogWriter());
      return mci;
    }
    catch (final Exception e) {
      if (connectedFacade != null) {
        try { connectedFacade.close(); } catch (final Exception ignore) { }
      }
      throw new EISResourceException(e);
    }
  }

  /**
   * Finds a ManagedConnection from a pool of connection that
   * has same security attributes as those that we are looking for.
   *
   * @param connectionSet Set of stored managed connections.
   * @param subject Subject.
   * @param connectionInfo ConnectionInfo.
   *
   * @return ManagedConnection.
   *
   * @exception ResourceException Generic exception.
   */
  public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo connectionInfo)
    throws ResourceException
  {
    // Throws SecurityException when a subject is given but holds no PasswordCredential for an
    // equal factory.
    final PasswordCredential pc = getPasswordCredential(this, subject, connectionInfo);

    ManagedConnectionImpl managedConnection = null;
    String userName = null;
    if (pc != null)
    {
      userName = pc.getUserName();
    }

    // An exact match needs the same user name, compared null-safely, and an equal factory with the
    // same host and both ports. Otherwise the first unauthenticated connection seen is returned,
    // or null if there is none.
    final Iterator it = connectionSet.iterator();
    while (it.hasNext())
    {
      final Object obj = it.next();
      if (obj instanceof ManagedConnectionImpl)
      {
        final ManagedConnectionImpl mc = (ManagedConnectionImpl)obj;
        if (managedConnection == null && !mc.isAuthenticated()) {
          managedConnection = mc;
        }
        final ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();
        if (isEqual(mc.getUser(), userName) && mcf.equals(this)) {
          return mc;
        }
      }
    }
    return managedConnection;
  }

  /**
   * Sets the LogWriter.
   *
   * @param out PrintWriter for logging.
   *
   * @exception ResourceException Generic exception.
   */
  public void setLogWriter(PrintWriter out)
    throws ResourceException
  {
    m_printWriter = out;
  }

  /**
   * Gets the current PrintWriter used for logging.
   *
   * @return PrintWriter used for logging.
   *
   * @exception ResourceException Generic exception.
   */
  public PrintWriter getLogWriter()
    throws ResourceException
  {
    // Always ensures that we have a non null value
    if(m_printWriter == null) {
      m_printWriter = new EmptyPrintWriter();
    }
    return m_printWriter;
  }

  /**
   * Sets the hostname of the server where connections will be established to.
   *
   * @param remoteHost Hostname to set.
   *
   * @exception ResourceException Generic exception.
   */
  public void setRemoteHost(String remoteHost)
    throws ResourceException
  {
    try {
      // The mapped name is what gets stored, so getRemoteHost, equals and hashCode all see the
      // mapped form rather than the argument. Any mapping failure becomes EISResourceException.
      m_remoteHost = IPMapper.mapHostName(remoteHost);
    } catch (final Exception e) { throw new EISResourceException(e); }
  }

  /**
   * Gets the hostname of the server.
   *
   * @return Hostname of the server.
   */
  public String getRemoteHost() {
    return m_remoteHost;
  }

  /**
   * Sets the remote port number.
   *
   * @param remotePort Port to set.
   */
  public void setRemotePort(Integer remotePort) {
    // A null argument throws NullPointerException; setListenPort behaves the same.
    m_remotePort = remotePort.intValue();
  }

  /**
   * Gets the Port of the server where connection will be established to.
   *
   * @return Port of the server.
   */
  public int getRemotePort() {
    return m_remotePort;
  }

  /**
   * Sets the port that receives connections from the server.
   *
   * @param listenPort Port number.
   */
  public void setListenPort(Integer listenPort) {
    m_listenPort = listenPort.intValue();
  }

  /**
   * Gets the local port.
   *
   * @return Local port for receiving connections.
   */
  public int getListenPort() {
    return m_listenPort;
  }

  /**
   * Sets the EIS Product Home Directory.
   *
   * @param homeDirectory EIS Product Home Directory.
   */
  public void setHomeDirectory(String homeDirectory)
  {
    // An existing non-empty "tigerlogic.home" system property wins, and the argument only fills it
    // when it is unset. The property is JVM-wide, so it affects every factory.
    final String localHomeDirectory = System.getProperty("tigerlogic.home");
    if ((localHomeDirectory == null) || (localHomeDirectory.length() == 0)) {
      System.setProperty("tigerlogic.home", homeDirectory);
    }
    System.out.println("home directory " + homeDirectory);
  }

  public boolean equals(Object obj) {
    // Equality covers the host and both ports. A null or non-factory argument, or one with a null
    // host, ends in an exception and yields false.
    try {
      final ManagedConnectionFactoryImpl mcf = (ManagedConnectionFactoryImpl) obj;
      return (mcf.m_listenPort == m_listenPort && mcf.m_remotePort == m_remotePort && mcf.m_remoteHost.equals(m_remoteHost));
    }
    catch (final Exception e) { return false; }
  }


  public int hashCode()
  {
    // Only the host is hashed, and equals also compares it, so equal factories hash alike. A null
    // host hashes like an empty host name.
    if(m_remoteHost == null) {
      return "".hashCode();
    }
		return m_remoteHost.hashCode();
  }

  /**
   * Retrieve PasswordCredential information from Subject instance.
   *
   * @param mcf Managed connection factory.
   * @param subject Subject.
   * @param connectionInfo connectionInfo.
   *
   * @return PasswordCredential.
   *
   * @exception SecurityException Generic exception.
   */
  static PasswordCredential getPasswordCredential(final ManagedConnectionFactory mcf,
                                                  final Subject subject, final ConnectionRequestInfo connectionInfo)
    throws SecurityException
  {
    // Without a subject, the credential comes from the request info. That info must be a
    // ConnectionRequestInfoImpl with a non-null password. No subject and no info means no
    // credential.
    if (subject == null)
    {
      if (connectionInfo == null)
      {
        return null;
      }
      final ConnectionRequestInfoImpl myinfo = (ConnectionRequestInfoImpl) connectionInfo;
      final PasswordCredential pc = new PasswordCredential(myinfo.getUser(), myinfo.getPassword().toCharArray());
      pc.setManagedConnectionFactory(mcf);
      return pc;
    }

    // This runs privileged because reading a Subject's private credentials is permission-checked
    // under a security manager.
    final Set creds = (Set) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return subject.getPrivateCredentials(PasswordCredential.class);
      }
    });

    PasswordCredential pc = null;
    final Iterator iter = creds.iterator();
    // The first credential whose factory equals mcf by host and ports is taken. Finding none is a
    // SecurityException, not a null return.
    while (iter.hasNext())
    {
      final PasswordCredential credential = (PasswordCredential) iter.next();
      if (credential.getManagedConnectionFactory().equals(mcf))
      {
        pc = credential;
        break;
      }
    }
    if (pc == null) {
      throw new SecurityException("No PasswordCredential found");
    }
    return pc;
  }

  /**
   * Two nulls are equal; null and non-null are not.
   */
  public static boolean isEqual(final String a, final String b)
  {
    if (a == null) {
      return (b == null);
    } else {
      return (a.equals(b));
    }
  }
}
