package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.error.PoolException;
import com.drabenix.error.eis.CreateFactoryFailedException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.manager.IPMapper;
import com.drabenix.remoteconnector.manager.ManagerFacade;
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
 * Factory for physical connections to one remote host. Equality covers host, remote port and
 * listen port, and the hash covers the host alone. The delegate connection factory is created once
 * and then reused.
 */
public final class ManagedConnectionFactoryImpl implements ManagedConnectionFactory, Serializable {
    /*
     * This is the TCP/IP address of the host that this adapter is connecting to.
     */
    private String m_remoteHost;

    /*
     * This is the connection port of the host that this adapter is connecting to.
     */
    private int m_remotePort;

    /*
     * This is the listen port on which the server listens
     */
    private int m_listenPort;

    private PrintWriter m_printWriter;

    private DelegateConnectionFactoryImpl m_delegateConnectionFactory;


    /**
     * Creates an empty managed connection factory.
     */
    public ManagedConnectionFactoryImpl() {
    }

    /**
     * This constructor creates a managed connection factory with the supplied remote host and port information
     */
    public ManagedConnectionFactoryImpl(String remoteHost, int remotePort, int listenPort) {
        // The host is stored exactly as given here. Only setRemoteHost passes it through IPMapper.
        m_remoteHost = remoteHost;
        m_remotePort = remotePort;
        m_listenPort = listenPort;
    }

    /**
     * Routine which creates the DelegateConnectionFactoryImpl with a default connection manager.
     */
    public final synchronized Object createConnectionFactory() throws ResourceException {
        // The first call creates the delegate and every later call returns that same instance. The
        // method is synchronized, so concurrent callers cannot create two.
        if (m_delegateConnectionFactory == null) {
            try {
                // Building the default ConnectionManagerImpl can raise PoolException. It is
                // reported as CreateFactoryFailedException inside an EISResourceException.
                ConnectionManager connectionManager = new ConnectionManagerImpl(this);
                m_delegateConnectionFactory = new DelegateConnectionFactoryImpl(this, connectionManager);
            } catch (PoolException poolException) {
                throw new EISResourceException(new CreateFactoryFailedException(poolException));
            }
        }

        return m_delegateConnectionFactory;
    }

    /**
     * Routine which creates the DelegateConnectionFactoryImpl with the supplied connection manager.
     */
    public final Object createConnectionFactory(ConnectionManager connectionManager) throws ResourceException {
        // The first call decides the connection manager. A manager passed on later calls is
        // ignored once the delegate exists.
        if (m_delegateConnectionFactory == null) {
            m_delegateConnectionFactory = new DelegateConnectionFactoryImpl(this, connectionManager);
        }

        return m_delegateConnectionFactory;
    }

    /**
     * Create a new physical connection to the underlying EIS resource manager.
     *
     * @param subject is used to distinguish connections.
     * @return ManagedConnectionImpl instance representing the physical connection.
     * @throws ResourceException - generic exception if unable to create physical connection.
     */
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo connectionRequestInfo) throws ResourceException {
        // Set once the facade has connected, so that a later failure disconnects it again.
        ManagerFacade connectedFacade = null;

        try {
            Properties properties = new Properties();

            // Properties rejects null values, so a null remote host fails here. The catch below
            // turns that into an EISResourceException.
            properties.setProperty("port", Integer.toString(m_listenPort));
            properties.setProperty("remoteHost", m_remoteHost);
            properties.setProperty("remotePort", Integer.toString(m_remotePort));

            ManagerFacade managerFacade = new ManagerFacade();

            // Only the exact combination "*local*" with both ports at -1 selects connectLocal. Any
            // other values connect over the network with the properties above.
            if (m_remoteHost.equals("*local*") && m_listenPort == -1 && m_remotePort == -1)
                managerFacade.connectLocal();
            else
                managerFacade.connect(properties, getLogWriter());

            connectedFacade = managerFacade;

            // The two true flags fill supportsXA and supportsLocalTransactions. The constructor
            // authenticates with the subject, and its failures are wrapped by the catch below,
            // which disconnects the facade first.
            ManagedConnectionImpl mci = new ManagedConnectionImpl(this, subject, managerFacade, true, true);

            mci.setLogWriter(getLogWriter());

            return mci;
        } catch (Exception exception) {
            if (connectedFacade != null) {
                try { connectedFacade.close(); } catch (Exception ignore) { }
            }
            throw new EISResourceException(exception);
        }
    }

    /**
     * Determine if a given ManagedConnection is equivalent to a Connection that can satisfy a
     * connection request.
     *
     * @param connectionSet set of ManagedConnection instances
     * @param subject       security profile
     * @return matching ManagedConnectionImpl instance or null
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo connectionRequestInfo) throws ResourceException {
        /*
           We return the first unauthenticated managed connection if we don't find one that matches
        */

        PasswordCredential pc = getPasswordCredential(this, subject, connectionRequestInfo);

        // Fallback result: the first unauthenticated connection seen. It stays null if there is
        // none.
        ManagedConnectionImpl mci = null;

        String userName = null;

        if (pc != null)
            userName = pc.getUserName();

        Iterator it = connectionSet.iterator();

        while (it.hasNext()) {
            Object obj = it.next();

            // Set members of any other type are skipped.
            if (obj instanceof ManagedConnectionImpl) {
                ManagedConnectionImpl mc = (ManagedConnectionImpl) obj;

                if (mci == null && mc.isAuthenticated() == false)
                    mci = mc;

                ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();

                // A connection wins at once when both its user and its factory match. isEqual lets
                // a null user match a null user name.
                if (isEqual(mc.getUser(), userName) && mcf.equals(this)) {
                    return mc;
                }
            }
        }

        return mci;
    }

    /**
     * Set the printwriter to use for various adapter messages
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        m_printWriter = out;
    }

    /**
     * Get the printwriter used for various adapter messages
     */
    public PrintWriter getLogWriter() throws ResourceException {
        // This never returns null. Callers may pass the result on without checking.
        if (m_printWriter == null)
            m_printWriter = new EmptyPrintWriter();

        return m_printWriter;
    }

    /**
     * Set the host name used when connecting to the host.
     */
    public void setRemoteHost(String remoteHost) throws ResourceException {
        try {
            // The stored host is the mapped name, so getRemoteHost may differ from the argument.
            // Mapping failures become EISResourceException.
            m_remoteHost = IPMapper.mapHostName(remoteHost);
        } catch (Exception exception) {
            throw new EISResourceException(exception);
        }
    }

    /**
     * Get the host name used when connecting to the host.
     */
    public String getRemoteHost() {
        return m_remoteHost;
    }

    /**
     * Set the port used when connecting to the host.
     */
    public void setRemotePort(Integer remotePort) {
        // A null Integer throws NullPointerException here.
        m_remotePort = remotePort.intValue();
    }

    /**
     * Get the port used when connecting to the host.
     */
    public int getRemotePort() {
        return m_remotePort;
    }

    /**
     * Set the port on which the server listens.
     */
    public void setListenPort(Integer listenPort) {
        m_listenPort = listenPort.intValue();
    }

    /**
     * Get the port on which the server listens.
     */
    public int getListenPort() {
        return m_listenPort;
    }

    public void setHomeDirectory(String home) {
        // This is a JVM-wide system property. It is set only when absent or empty, so an existing
        // value wins. The message is printed either way.
        String localHome = System.getProperty("tigerlogic.home");

        if (localHome == null || localHome.length() == 0)
            System.setProperty("tigerlogic.home", home);

        System.out.println("home directory " + home);
    }

    /**
     * Get the hash code for this instance.
     */
    public int hashCode() {
        // The hash uses only the host, which equals also compares, so equal factories hash alike.
        // A null host hashes like an empty one.
        if (m_remoteHost == null)
            return "".hashCode();
        else
            return m_remoteHost.hashCode();
    }

    /**
     * Determine if two ManagedConnectionFactory instances are the same.
     *
     * @param obj the instance to compare the current instance with
     * @return boolean true if the two instances are the same, false if not
     */
    public boolean equals(Object obj) {
        try {
            // Any cast failure or null dereference yields false. That covers a null argument or a
            // null host on the other side, so a factory with a null host never equals anything,
            // itself included.
            ManagedConnectionFactoryImpl mcf = (ManagedConnectionFactoryImpl) obj;

            return mcf.m_listenPort == m_listenPort &&
                    mcf.m_remotePort == m_remotePort &&
                    mcf.m_remoteHost.equals(m_remoteHost);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Get the password credential given the current managed connection and the passed-in subject and info.
     */
    static PasswordCredential getPasswordCredential(ManagedConnectionFactory mcf, Subject subject, ConnectionRequestInfo info) throws SecurityException {
        // Without a subject the credential comes from the request info, or is null when there is
        // none. The info must be a ConnectionRequestInfoImpl, and a null password fails at
        // toCharArray.
        if (subject == null) {
            if (info == null)
                return null;

            ConnectionRequestInfoImpl myinfo = (ConnectionRequestInfoImpl) info;

            PasswordCredential pc = new PasswordCredential(myinfo.getUser(), myinfo.getPassword().toCharArray());

            pc.setManagedConnectionFactory(mcf);

            return pc;
        }

        // Reading private credentials runs under this code's own permissions rather than the
        // caller's.
        Set creds = (Set) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return subject.getPrivateCredentials(PasswordCredential.class);
                    }
                });

        PasswordCredential pc = null;

        Iterator iter = creds.iterator();

        while (iter.hasNext()) {
            PasswordCredential credential = (PasswordCredential) iter.next();

            // The first credential bound to an equal factory wins. Equality means the same host
            // and both ports.
            if (credential.getManagedConnectionFactory().equals(mcf)) {
                pc = credential;
                break;
            }
        }

        // With a subject, a missing credential is an error rather than null. This is
        // java.lang.SecurityException, which is unchecked.
        if (pc == null) {
            throw new SecurityException("No PasswordCredential found");
        }

        return pc;
    }

    /**
     * Determine if two strings are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
