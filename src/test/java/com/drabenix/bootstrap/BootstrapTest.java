/*
 * Starts the server in a process of its own through ServerProcess and connects a ManagerFacade to
 * the port it listens on. Good credentials must come back with a session ID and the user's name,
 * and a wrong password must throw SecurityException. The facade is then closed, and the
 * ServerShutdown class must end the server process.
 */
package com.drabenix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.connector.manager.ManagerFacade;
import com.drabenix.util.AuthenticationObject;

import java.io.PrintWriter;
import java.util.Properties;

import org.junit.Test;

/** Jobs 1 and 2: the server starts, authenticates over its socket, and stops from the command line. */
public class BootstrapTest
{
	@Test
	public void serverAuthenticatesUsersAndStopsFromTheCommandLine() throws Exception
	{
		// The constructor returns only after the child prints a line starting "Server listening",
		// so the facade can connect at once.
		ServerProcess server = new ServerProcess();
		try
		{
			Properties properties = new Properties();
			properties.setProperty("remoteHost", "localhost");
			properties.setProperty("remotePort", String.valueOf(server.port));
			ManagerFacade facade = new ManagerFacade();
			facade.connect(properties, new PrintWriter(System.err));

			AuthenticationObject user = (AuthenticationObject) facade.authenticate(new AuthenticationObject("admin", "secret"));
			assertNotNull(user.getSessionID());
			assertEquals("admin", user.getUserName());
			try
			{
				facade.authenticate(new AuthenticationObject("admin", "wrong"));
				fail("a wrong password was accepted");
			}
			catch (SecurityException expected)
			{
			}
			facade.close();

			// stopWith gives the shutdown process and then the server process up to 30 seconds
			// each; true means the server process ended.
			assertTrue("the server did not stop", server.stopWith("com.drabenix.connector.manager.peers.ServerShutdown"));
		}
		finally
		{
			// Runs even when an assertion or the connect throws, so no server process outlives the
			// test.
			server.destroy();
		}
	}
}
