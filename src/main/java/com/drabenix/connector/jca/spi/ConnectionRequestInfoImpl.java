package com.drabenix.connector.jca.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * Connection request information, either by remote host and ports or by user credentials.
 */
public class ConnectionRequestInfoImpl implements ConnectionRequestInfo {
	/**
	 * Hashing uses only m_cachedKey; equality compares these fields one by one.
	 */
	private final String m_user, m_password, m_dbURI, m_remoteHost;
	private final int    m_remotePort, m_listenPort;
	private final String m_cachedKey;

	/**
	 * Constructor
	 *
	 * @param remoteHost
	 * @param remotePort
	 * @param listenPort
	 */
	public ConnectionRequestInfoImpl(String remoteHost, int remotePort, int listenPort) {
		m_remotePort = remotePort;
		m_remoteHost = remoteHost;
		m_listenPort = listenPort;
		m_user = null;
		m_password = null;
		m_dbURI = null;
		// Host, listen port and remote port are concatenated with no separator, e.g. "h1", 8, 9000
		// gives "h189000". A null host appends "null".
		m_cachedKey = new StringBuffer().append(m_remoteHost).append(m_listenPort).append(m_remotePort).toString();
	} // end ConnectionRequestInfoImpl

	/**
	 * Constructor
	 *
	 * @param user
	 * @param password
	 */
	public ConnectionRequestInfoImpl(String user, String password) {
		// The database URI is left null.
		this(user, password, null);
	} // end ConnectionRequestInfoImpl

	/**
	 * Constructor
	 *
	 * @param user
	 * @param password
	 * @param databaseURI
	 */
	public ConnectionRequestInfoImpl(String user, String password, String databaseURI) {
		m_user = user;
		m_password = password;
		m_dbURI = databaseURI;
		// Non-useful attributes get default values
		m_remotePort = -1;
		m_remoteHost = "";
		m_listenPort = -1;
		// Only user and password form the key, so the database URI never affects the hash; e.g.
		// "bob", "pw" gives "bobpw".
		m_cachedKey = new StringBuffer().append(m_user).append(password).toString();
	} // end ConnectionRequestInfoImpl

	/**
	 * This method returns the user the <code>ManagedConnection</code> to be allocated for the user.
	 *
	 * @return The user for whom the <code>ManagedConnection</code> will be allocated
	 */
	public String getUser() {
		return m_user;
	} // end getUser

	/**
	 * This method returns the password the <code>ManagedConnection</code> to be allocated will use to be allocated for
	 * the user.
	 *
	 * @return The password this connection will use
	 */
	public String getPassword() {
		return m_password;
	} // end getPassword

	public String getDefaultDatabaseURI() {
		return m_dbURI;
	} // end getDefaultDatabaseURI

	/**
	 * This method returns the host the <code>ManagedConnection</code> connections to be allocated should be to back-end
	 * engine.
	 *
	 * @return The hostname or IP address where the back-end engine will be listening.
	 */
	public String getRemoteHost() {
		return m_remoteHost;
	} // end getRemoteHost

	/**
	 * This method returns the port the <code>ManagedConnection</code> connections to be allocated connect to.
	 *
	 * @return The port the back-end engine is listening on.
	 */
	public int getRemotePort() {
		return m_remotePort;
	} // end getRemotePort

	/**
	 * This method returns the listen port.
	 *
	 * @return The listen port
	 */
	public int getListenPort() {
		return m_listenPort;
	} // end getListenPort

	/**
	 * Two request infos are equal when each of their fields is equal; their concatenation is not
	 * enough, since "bo", "bpw" and "bob", "pw" give the same string.
	 *
	 * @param obj
	 * @return Whether the given object is equal to this one
	 */
	public boolean equals(Object obj) {
		try {
			// A null argument fails on the field access and any other type fails on the cast. Both
			// exceptions are caught, so either case returns false.
			ConnectionRequestInfoImpl other = (ConnectionRequestInfoImpl)obj;
			return (ManagedConnectionFactoryImpl.isEqual(m_user, other.m_user) && ManagedConnectionFactoryImpl.isEqual(m_password, other.m_password)
				&& ManagedConnectionFactoryImpl.isEqual(m_dbURI, other.m_dbURI) && ManagedConnectionFactoryImpl.isEqual(m_remoteHost, other.m_remoteHost)
				&& m_remotePort == other.m_remotePort && m_listenPort == other.m_listenPort);
		} catch (Exception e){
		} // end try
		return false;
	} // end equals

	/**
	 * Returns the hash code of the cached key string.
	 *
	 * @return The hash code
	 */
	public int hashCode() {
		// Equal fields give the same string, which keeps hashCode consistent with equals.
		return m_cachedKey.hashCode();
	} // end hashCode
} // end ConnectionRequestInfoImpl
