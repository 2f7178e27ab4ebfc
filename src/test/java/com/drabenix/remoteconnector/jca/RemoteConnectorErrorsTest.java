/*
 * Runs error cases against a server run by ServerProcess, sharing one admin interaction across
 * tests. The cases are wrong passwords at connection time and by LOGON, malformed or unknown
 * queries and sessions, data of a type the adapter refuses, a local transaction on a connection
 * without a session, and use of a closed handle. The read and warning helpers come from
 * RemoteConnectorJobsTest; warning drains a response before reading its warning.
 */
package com.drabenix.remoteconnector.jca;

import static com.drabenix.remoteconnector.jca.RemoteConnectorJobsTest.read;
import static com.drabenix.remoteconnector.jca.RemoteConnectorJobsTest.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.error.eis.AnonymousTransactionAttemptException;
import com.drabenix.error.eis.ConnectionClosedException;
import com.drabenix.remoteconnector.jca.cci.ConnectionSpecImpl;
import com.drabenix.remoteconnector.jca.cci.EISConnection;
import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remoteconnector.jca.cci.RequestRecord;
import com.drabenix.remoteconnector.jca.cci.ResponseRecord;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.SecurityException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The error paths the remoteconnector's jobs rest on, against a server process. */
public class RemoteConnectorErrorsTest
{
	private static ServerProcess s_server;
	private static ConnectionFactory s_factory;
	private static Interaction s_interaction;

	@BeforeClass
	public static void connect() throws Exception
	{
		s_server = new ServerProcess();
		s_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("localhost", s_server.port, -1).createConnectionFactory();
		s_interaction = s_factory.getConnection(new ConnectionSpecImpl("admin", "secret")).createInteraction();
	}

	@AfterClass
	public static void stop()
	{
		// AfterClass runs after all tests whether or not they passed, so the server process is
		// destroyed in every case.
		s_server.destroy();
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception
	{
		Connection first = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		// The guest connection's managed connection is noted and its handle closed, so it sits
		// free in the pool before the refused request.
		Object pooled = ((EISConnection) first).getManagedConnection();
		first.close();
		try
		{
			s_factory.getConnection(new ConnectionSpecImpl("admin", "wrong"));
			fail("a wrong password was accepted");
		}
		catch (SecurityException expected)
		{
			// The refusal comes as the JCA SecurityException, with "wrong password" in its
			// message.
			assertTrue(expected.getMessage(), expected.getMessage().contains("wrong password"));
		}
		// The refused request's managed connection is back in the pool.
		Connection again = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		assertSame(pooled, ((EISConnection) again).getManagedConnection());
		again.close();
		// By interaction, the refusal comes as a warning with an empty session.
		ResponseRecord logon = (ResponseRecord) s_interaction.execute(EISInteractionSpec.LOGON, new RequestRecord.Logon("guest", "wrong"));
		// An empty session ID, not null, marks the refused logon.
		assertEquals("", logon.getSessionID());
		assertEquals("Unknown user or wrong password: guest", logon.getResultSet().getWarnings().getMessage());
	}

	@Test
	public void rejectedRequestsGiveAResourceWarningAndNoResult() throws Exception
	{
		ResponseRecord response = (ResponseRecord) s_interaction.execute(EISInteractionSpec.QUERY, new RequestRecord.Query("1 +"));
		// 1 + is an incomplete expression: the result is empty, and the parse error shows only as
		// a warning.
		assertEquals("", read(response));
		assertTrue(warning(response), warning(response).contains("Unexpected token"));
		RequestRecord.Query unknownStatement = new RequestRecord.Query();
		unknownStatement.setStatementID("statement-0");
		// A PREPARED_QUERY with neither statement text nor a known statement ID is refused with
		// this warning.
		assertEquals("No statement, and no prepared statement statement-0.", warning((ResponseRecord) s_interaction.execute(EISInteractionSpec.PREPARED_QUERY, unknownStatement)));
		RequestRecord.Query numericSession = new RequestRecord.Query("1");
		// A long session ID of 42 reaches the server as an unknown session and appears as 42 in
		// the warning.
		numericSession.setSessionID(42L);
		assertEquals("Unknown session: 42", warning((ResponseRecord) s_interaction.execute(EISInteractionSpec.QUERY, numericSession)));
	}

	@Test
	public void dataOfAnotherTypeIsRefused() throws Exception
	{
		RequestRecord.Query query = new RequestRecord.Query("string-length(.)");
		// A String under data must make execute throw ResourceException whose message names
		// java.lang.String.
		query.put("data", "not a stream");
		try
		{
			s_interaction.execute(EISInteractionSpec.QUERY, query);
			fail("text was taken as data");
		}
		catch (ResourceException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("java.lang.String"));
		}
	}

	@Test
	public void aConnectionWithoutSessionHasNoLocalTransaction() throws Exception
	{
		// getConnection without a ConnectionSpec gives a connection that has no session.
		Connection anonymous = s_factory.getConnection();
		try
		{
			anonymous.getLocalTransaction();
			fail("an anonymous connection gave a local transaction");
		}
		catch (EISResourceException expected)
		{
			assertTrue(expected.getTLException() instanceof AnonymousTransactionAttemptException);
		}
		finally
		{
			// Closed in finally so the handle is released even when the assertion fails.
			anonymous.close();
		}
	}

	@Test
	public void aClosedHandleIsRefused() throws Exception
	{
		Connection handle = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		handle.close();
		try
		{
			// After close, createInteraction throws IllegalStateException, while a second close
			// throws EISResourceException wrapping ConnectionClosedException, so the two calls
			// report a closed handle in different ways.
			handle.createInteraction();
			fail("a closed handle made an interaction");
		}
		catch (IllegalStateException expected)
		{
		}
		try
		{
			handle.close();
			fail("a closed handle was closed again");
		}
		catch (EISResourceException expected)
		{
			assertTrue(expected.getTLException() instanceof ConnectionClosedException);
		}
	}
}
