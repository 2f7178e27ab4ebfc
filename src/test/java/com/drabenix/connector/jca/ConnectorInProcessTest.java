/*
 * Checks that the connector can run with its server inside the test's own process. A single
 * connection factory, connection and interaction are opened once before all tests and shared by
 * both tests. The tests sign in, run queries, log on by interaction and drive a local transaction.
 * They also upload a small and a large data stream, each through the same `read` helper.
 */
package com.drabenix.connector.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.SecurityException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: remote host *local* with both ports -1 starts the server in this process and runs the interactions without sockets. */
public class ConnectorInProcessTest
{
	/**
	 * Set once in the class setup and shared by both tests. JUnit fixes no order between them, so
	 * neither test may depend on state that the other one leaves behind.
	 */
	private static ConnectionFactory s_factory;
	private static Connection s_connection;
	private static Interaction s_interaction;

	@BeforeClass
	public static void connect() throws Exception
	{
		// The server started in this process listens too: on a free port, not on 3408.
		ServerSocket free = new ServerSocket(0);
		// The port is read from a socket that is closed straight after. The property therefore
		// names a port that was free a moment ago, for the in-process server to bind later.
		System.setProperty("server.port", String.valueOf(free.getLocalPort()));
		free.close();
		s_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("*local*", -1, -1).createConnectionFactory();
		s_connection = s_factory.getConnection(new ConnectionSpecImpl("admin", "secret"));
		s_interaction = s_connection.createInteraction();
	}

	@Test
	public void signsInAndRunsTheInteractionsInProcess() throws Exception
	{
		assertTrue(((EISConnection) s_connection).getSessionID().startsWith("admin-"));
		try
		{
			// With the same user and a wrong password, the sign-in must fail with the connector's
			// SecurityException rather than return a handle.
			s_factory.getConnection(new ConnectionSpecImpl("admin", "wrong"));
			fail("a wrong password was accepted");
		}
		catch (SecurityException expected)
		{
		}
		// The query doubles each of 1, 2 and 3, and the server joins the items with spaces, giving
		// "2 4 6".
		assertEquals("2 4 6", read(new RequestRecord.Query("for $i in 1 to 3 return $i * 2")));
		// A logon by interaction on the admin connection still yields a new session for the user
		// who logged on, here guest.
		ResponseRecord logon = (ResponseRecord) s_interaction.execute(EISInteractionSpec.LOGON, new RequestRecord.Logon("guest", "guest"));
		assertTrue(logon.getSessionID().startsWith("guest-"));
		LocalTransaction transaction = s_connection.getLocalTransaction();
		// The begin and commit pair leaves no transaction open. A commit sent afterwards as an
		// interaction is therefore answered with a warning instead of an error.
		transaction.begin();
		transaction.commit();
		ResponseRecord commit = (ResponseRecord) s_interaction.execute(new EISInteractionSpec("commit"), new RequestRecord());
		assertEquals("No transaction to commit.", commit.getResultSet().getWarnings().getMessage());
	}

	@Test
	public void uploadsDataBelowAndAboveTheMaximumConcreteDataLength() throws Exception
	{
		// The two inputs, of 5 and 40000 bytes, are the sizes meant to fall on either side of the
		// maximum concrete data length that the method's name refers to.
		byte[] big = new byte[40000];
		Arrays.fill(big, (byte) 'x');
		assertEquals("5", read(new RequestRecord.Query("string-length(.)", new ByteArrayInputStream("small".getBytes("UTF-8")))));
		assertEquals("40000", read(new RequestRecord.Query("string-length(.)", new ByteArrayInputStream(big))));
	}

	/** @return The result of the query, as UTF-8 text; it must have no warning. */
	private static String read(RequestRecord.Query query) throws Exception
	{
		// Reads the whole result stream in 4096-byte chunks until read returns -1. The warnings
		// are checked only after the data has been drained.
		ResponseRecord response = (ResponseRecord) s_interaction.execute(EISInteractionSpec.QUERY, query);
		InputStream in = response.getResultSet().getBinaryStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1;)
		{
			data.write(buffer, 0, count);
		}
		assertNull(response.getResultSet().getWarnings());
		return data.toString("UTF-8");
	}
}
