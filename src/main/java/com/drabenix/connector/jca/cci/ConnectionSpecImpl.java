/*
 * Holds a user name, a password and an optional default database URI, all fixed at construction.
 * ConnectionFactoryImpl copies them into a ConnectionRequestInfoImpl when a connection is
 * requested with a spec.
 */
package com.drabenix.connector.jca.cci;

import javax.resource.cci.ConnectionSpec;

public final class ConnectionSpecImpl
	implements	ConnectionSpec {

	final String	m_userName;
	final String	m_password;
    final String	m_dbURI;

	public ConnectionSpecImpl(String userName, String password) {
		// The two-argument form leaves the database URI null.
		this(userName, password, null);
	}

	public ConnectionSpecImpl(String userName, String password, String dbURI) {
		m_userName	= userName;
		m_password	= password;
        m_dbURI		= dbURI;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_password;
	}

	public String getDefaultDatabaseURI() {
		return m_dbURI;
	}
}
