package com.drabenix.bootstrap;

import com.drabenix.connector.manager.ConnectionManager;
import com.drabenix.connector.manager.WorkUnitHandler;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.SystemStartup;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.security.AuthenticationHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The server's start: loads the settings into Home's naming context, starts
 * the ConnectionManager from them, and registers the work-unit handler and the
 * authentication handler. ManagerFacade.connectLocal loads it by name to run
 * the server inside the caller's process; its main runs the server alone.
 */
public final class Bootstrap implements SystemStartup
{
	/** The settings file, beside this class. */
	private static final String SETTINGS = "server.properties";

	/** The system property that overrides the settings' port. */
	private static final String PORT_PROPERTY = "server.port";

	/** The prefix of the work-unit thread pool's settings. */
	private static final String THREAD_POOLING_PREFIX = "ThreadPooling.";

	/** The name that the ConnectionManager's settings are bound under. */
	private static final String SERVER_BIND_NAME = "ConnectionManager.Server";

	/** The name that the thread pool's settings are bound under. */
	private static final String THREAD_POOLING_BIND_NAME = "ServerConfiguration.Globals.ThreadPooling";

	/** Whether the server has been started in this process. */
	private static boolean m_started;

	/**
	 * Starts the server, once in a process.
	 * @throws IllegalStateException If the server cannot start.
	 */
	public void startServer()
	{
		synchronized (Bootstrap.class)
		{
			if (m_started)
			{
				return;
			}
			try
			{
				Properties settings = new Properties();
				InputStream in = Bootstrap.class.getResourceAsStream(SETTINGS);
				settings.load(in);
				in.close();
				settings.setProperty("port", System.getProperty(PORT_PROPERTY, settings.getProperty("port")));

				ConfigurationProperties server = new ConfigurationProperties(SERVER_BIND_NAME, "Primary");
				Properties threadPooling = new Properties();
				for (Iterator i = settings.keySet().iterator(); i.hasNext();)
				{
					String key = (String) i.next();
					if (key.startsWith(THREAD_POOLING_PREFIX))
					{
						threadPooling.setProperty(key.substring(THREAD_POOLING_PREFIX.length()), settings.getProperty(key));
					}
					else
					{
						server.setProperty(key, settings.getProperty(key));
					}
				}
				List servers = new ArrayList();
				servers.add(server);
				Context home = Home.getInitialContext();
				home.rebind(server.getCompositeId(), server);
				home.rebind(SERVER_BIND_NAME, servers);
				home.rebind(THREAD_POOLING_BIND_NAME, threadPooling);
				home.rebind(ServerFacadeFactory.SERVER_FACADE_BIND_NAME, settings.getProperty("serverFacade"));

				ConnectionManager.initConnectionManager();
				WorkUnitHandler.getWorkUnitHandler();
				ConnectionManager.getConnectionManager().setAuthenticationHandler(
					(AuthenticationHandler) Class.forName(settings.getProperty("authenticationHandler")).newInstance());
				m_started = true;
			}
			catch (Exception e)
			{
				IllegalStateException ise = new IllegalStateException("The server could not start: " + e);
				ise.initCause(e);
				throw ise;
			}
		}
	}

	/** Shuts the server's ConnectionManager down. */
	public void shutdownServer()
	{
		ConnectionManager.getConnectionManager().shutdown();
	}

	/** @return Whether the server has been started in this process. */
	public boolean hasServerBeenStarted()
	{
		return m_started;
	}

	/**
	 * Starts the server and serves until it is shut down.
	 * @param args The port to listen on, if not that of the settings.
	 * @throws Exception If the server cannot start.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
		{
			System.setProperty(PORT_PROPERTY, args[0]);
		}
		new Bootstrap().startServer();
		System.out.println("Server listening on port " + ConnectionManager.getConnectionManager().getPort());
		// The work-unit handler ends Home when the server shuts down, which drops the settings.
		try
		{
			while (true)
			{
				Home.getInitialContext().lookup(SERVER_BIND_NAME);
				Thread.sleep(500);
			}
		}
		catch (NamingException e)
		{
			System.out.println("Server shut down");
		}
		System.exit(0);
	}
}
