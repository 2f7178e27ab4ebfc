/*
 * STAND-IN for the database server's sign-in, which cannot be had here.
 * It checks user names and passwords against users.properties beside this
 * file and keeps the sessions it opens, which the engine stand-in checks.
 */
package com.drabenix.stubs;

import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.security.AuthenticationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The sign-in stand-in: an AuthenticationHandler over a small users file.
 */
public final class UserAuthenticationHandler implements AuthenticationHandler
{
	/** The users file, user name to password. */
	private static final Properties m_users = new Properties();

	/** The open sessions' ids. */
	private static final Set m_sessions = Collections.synchronizedSet(new HashSet());

	/** The last session number given. */
	private static long m_lastSession = System.currentTimeMillis();

	static
	{
		try
		{
			InputStream in = UserAuthenticationHandler.class.getResourceAsStream("users.properties");
			m_users.load(in);
			in.close();
		}
		catch (IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Opens a session for a user.
	 * @param userName The user name.
	 * @param password The password.
	 * @return The new session's id.
	 * @throws SecurityException If the user is unknown or the password wrong.
	 */
	public static String openSession(String userName, String password)
	{
		if (userName == null || password == null || !password.equals(m_users.getProperty(userName)))
		{
			throw new SecurityException("Unknown user or wrong password: " + userName);
		}
		String sessionId;
		synchronized (m_sessions)
		{
			sessionId = userName + "-" + (++m_lastSession);
			m_sessions.add(sessionId);
		}
		return sessionId;
	}

	/**
	 * @param sessionId A session id, or null.
	 * @return True if that session is open.
	 */
	public static boolean hasSession(String sessionId)
	{
		return m_sessions.contains(sessionId);
	}

	/**
	 * Ends a session.
	 * @param sessionId The session id.
	 * @return True if the session was open.
	 */
	public static boolean closeSession(String sessionId)
	{
		return m_sessions.remove(sessionId);
	}

	/**
	 * Authenticates an AuthenticationObject's user and password.
	 * @param credentials The AuthenticationObject the client sent.
	 * @return The serialized AuthenticationObject with a new session, or the serialized exception.
	 */
	public byte[] authenticate(Object credentials)
	{
		Object answer;
		try
		{
			AuthenticationObject user = (AuthenticationObject) credentials;
			String sessionId = openSession(user.getUserName(), user.getPassword());
			answer = new AuthenticationObject(sessionId, 0L, user.getUserName(), user.getPassword());
		}
		catch (RuntimeException e)
		{
			answer = e;
		}
		try
		{
			return SerializationHelper.serializeToByteArray(answer);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
}
