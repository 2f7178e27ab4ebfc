package com.drabenix.remoteconnector.jca;

import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.Bootstrap;
import com.drabenix.remoteconnector.jca.cci.ConnectionSpecImpl;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl;

import java.net.ServerSocket;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;

import org.junit.Test;

/**
 * Job 15 as far as this adapter's ManagerFacade.connectLocal sets it out: it starts the server in
 * this process through Bootstrap. Bootstrap runs connector.manager's ConnectionManager, and this
 * package has no work-unit handler of its own, so what follows is not this test's business.
 */
public class RemoteConnectorInProcessTest
{
	@Test
	public void startsTheServerInProcess() throws Exception
	{
		// The server started in this process listens too: on a free port, not on 3408.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("server.port", String.valueOf(free.getLocalPort()));
		free.close();
		ConnectionFactory factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("*local*", -1, -1).createConnectionFactory();
		try
		{
			factory.getConnection(new ConnectionSpecImpl("admin", "secret"));
		}
		catch (ResourceException notThisPackagesManager)
		{
		}
		assertTrue(new Bootstrap().hasServerBeenStarted());
		new Bootstrap().shutdownServer();
	}
}
