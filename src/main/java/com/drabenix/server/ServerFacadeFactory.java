package com.drabenix.server;

import com.drabenix.util.Home;

/**
 * Creates the server engine that the server's settings name.
 */
public final class ServerFacadeFactory
{
	/** The name under which the engine's class name is bound in Home. */
	public static final String SERVER_FACADE_BIND_NAME = "ServerConfiguration.Globals.ServerFacade";

	/** The engine, once created. */
	private static ServerFacade m_server;

	/**
	 * @return The engine of the class named in Home's naming context.
	 * @throws Exception If the setting is missing or the class cannot be created.
	 */
	public static synchronized ServerFacade getServer() throws Exception
	{
		if (m_server == null)
		{
			String className = (String) Home.getInitialContext().lookup(SERVER_FACADE_BIND_NAME);
			m_server = (ServerFacade) Class.forName(className).newInstance();
		}
		return m_server;
	}
}
