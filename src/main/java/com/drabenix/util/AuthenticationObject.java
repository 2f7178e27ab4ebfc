package com.drabenix.util;

import java.io.Serializable;

import javax.resource.spi.security.PasswordCredential;

/**
 * A user's credentials and, once authenticated, the user's session.
 */
public class AuthenticationObject implements Serializable
{
	/** The user name. */
	private final String m_userName;

	/** The password. */
	private final String m_password;

	/** The default database URI, or null. */
	private String m_defaultDatabaseURI;

	/** The session id, or null before authentication. */
	private String m_sessionID;

	/** The session timeout in milliseconds. */
	private long m_sessionTimeout;

	/**
	 * @param userName The user name.
	 * @param password The password.
	 */
	public AuthenticationObject(String userName, String password)
	{
		m_userName = userName;
		m_password = password;
	}

	/**
	 * @param credential The user's credential.
	 * @param defaultDatabaseURI The default database URI, or null.
	 */
	public AuthenticationObject(PasswordCredential credential, String defaultDatabaseURI)
	{
		this(credential.getUserName(), new String(credential.getPassword()));
		m_defaultDatabaseURI = defaultDatabaseURI;
	}

	/**
	 * @param sessionID The session id.
	 * @param sessionTimeout The session timeout in milliseconds.
	 * @param userName The user name.
	 * @param password The password.
	 */
	public AuthenticationObject(String sessionID, long sessionTimeout, String userName, String password)
	{
		this(userName, password);
		m_sessionID = sessionID;
		m_sessionTimeout = sessionTimeout;
	}

	/** @return The user name. */
	public String getUserName()
	{
		return m_userName;
	}

	/** @return The password. */
	public String getPassword()
	{
		return m_password;
	}

	/** @return The session id, or null before authentication. */
	public String getSessionID()
	{
		return m_sessionID;
	}

	/** @return The session timeout in milliseconds. */
	public long getSessionTimeout()
	{
		return m_sessionTimeout;
	}

	/**
	 * @param other Other credentials.
	 * @return True if they have the same user name and password.
	 */
	public boolean compareCredentials(AuthenticationObject other)
	{
		return m_userName.equals(other.m_userName) && m_password.equals(other.m_password);
	}
}
