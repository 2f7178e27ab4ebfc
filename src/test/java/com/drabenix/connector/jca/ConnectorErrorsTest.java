/*
 * Runs each error path of the connector against one server process that all tests share. A
 * factory, an admin connection and its interaction are made once before the class, and only the
 * process is destroyed after it. Some refusals throw: SecurityException, EISResourceException,
 * XAException and IllegalStateException. Others come back as warnings on an otherwise normal
 * response: a wrong logon, a bad statement, a foreign lock and an unknown session. The
 * managedConnection, read and warning helpers come from ConnectorJobsTest.
 */
package com.drabenix.connector.jca;

import static com.drabenix.connector.jca.ConnectorJobsTest.managedConnection;
import static com.drabenix.connector.jca.ConnectorJobsTest.read;
import static com.drabenix.connector.jca.ConnectorJobsTest.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.error.eis.AnonymousTransactionAttemptException;
import com.drabenix.error.eis.ConnectionClosedException;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.SecurityException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The error paths the connector's jobs rest on, against a server process. */
public class ConnectorErrorsTest
{
	private static ServerProcess s_server;
	private static ConnectionFactory s_factory;
	private static Connection s_connection;
	private static Interaction s_interaction;

	@BeforeClass
	public static void connect() throws Exception
	{
		s_server = new ServerProcess();
		s_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("localhost", s_server.port, -1).createConnectionFactory();
		s_connection = s_factory.getConnection(new ConnectionSpecImpl("admin", "secret"));
		s_interaction = s_connection.createInteraction();
	}

	@AfterClass
	public static void stop()
	{
		// Destroying the process is the only cleanup; the shared connection is not closed first.
		s_server.destroy();
	}

	@Test
	public void aWrongPasswordIsRefusedWithASecurityException() throws Exception
	{
		// Opening and closing a guest connection first leaves its managed connection free, and
		// pooled keeps it for the identity check after the refusal.
		Connection first = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		ManagedConnectionImpl pooled = managedConnection(first);
		first.close();
		try
		{
			s_factory.getConnection(new ConnectionSpecImpl("admin", "wrong"));
			fail("a wrong password was accepted");
		}
		catch (SecurityException expected)
		{
			// The message must name the cause, so a SecurityException for any other reason fails
			// the test.
			assertTrue(expected.getMessage(), expected.getMessage().contains("wrong password"));
		}
		// The refused request's managed connection is back in the pool.
		Connection again = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		// assertSame tests identity, so a fresh managed connection made after the refusal would
		// fail here.
		assertSame(pooled, managedConnection(again));
		again.close();
	}

	@Test
	public void aLogonByInteractionWithAWrongPasswordGivesNoSessionAndAWarning() throws Exception
	{
		// Unlike getConnection, a logon sent as an interaction does not throw; the refusal comes
		// back as an empty session ID and a warning on the result set.
		ResponseRecord logon = (ResponseRecord) s_interaction.execute(EISInteractionSpec.LOGON, new RequestRecord.Logon("guest", "wrong"));
		assertEquals("", logon.getSessionID());
		assertEquals("Unknown user or wrong password: guest", logon.getResultSet().getWarnings().getMessage());
	}

	@Test
	public void aBadStatementGivesAResourceWarningAndNoResult() throws Exception
	{
		ResponseRecord response = (ResponseRecord) s_interaction.execute(EISInteractionSpec.QUERY, new RequestRecord.Query("1 +"));
		// The warning string is also the assertion message, so a mismatch shows the text the
		// server sent.
		assertEquals("", read(response));
		assertTrue(warning(response), warning(response).contains("Unexpected token"));
	}

	@Test
	public void aLockHeldByAnotherSessionGivesAResourceWarning() throws Exception
	{
		Connection guest = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		try
		{
			// The guest session takes the lock on "held", and the admin interaction then tries to
			// release it.
			read((ResponseRecord) guest.createInteraction().execute(EISInteractionSpec.LOCK, new RequestRecord.Transaction(null, "held")));
			assertEquals("held is locked by another session.",
				warning((ResponseRecord) s_interaction.execute(EISInteractionSpec.UNLOCK, new RequestRecord.Transaction(null, "held"))));
		}
		finally
		{
			// Closing in finally frees the guest connection even when the assertion fails.
			guest.close();
		}
	}

	@Test
	public void aQueryUnderAnUnknownNumericSessionGivesAResourceWarning() throws Exception
	{
		RequestRecord.Query query = new RequestRecord.Query("1");
		query.setSessionID(42L);
		// The warning echoes the number set on the query.
		assertEquals("Unknown session: 42", warning((ResponseRecord) s_interaction.execute(EISInteractionSpec.QUERY, query)));
	}

	@Test
	public void aConnectionWithoutSessionHasNoLocalTransaction() throws Exception
	{
		// Without a ConnectionSpec the connection has no session, which a local transaction needs.
		Connection anonymous = s_factory.getConnection();
		try
		{
			anonymous.getLocalTransaction();
			fail("an anonymous connection gave a local transaction");
		}
		catch (EISResourceException expected)
		{
			// The connector's own exception is carried inside the EISResourceException and read
			// with getTLException.
			assertTrue(expected.getTLException() instanceof AnonymousTransactionAttemptException);
		}
		finally
		{
			anonymous.close();
		}
	}

	@Test
	public void anXAFunctionThatCannotBeSentFailsWithAnXAException() throws Exception
	{
		// A managed connection from a new factory, so destroying it leaves the shared one
		// untouched.
		ManagedConnection managed = new ManagedConnectionFactoryImpl("localhost", s_server.port, -1).createManagedConnection(null, null);
		XAResource xa = managed.getXAResource();
		// The XAResource is taken before destroy, so the call below has no connection to send
		// over.
		managed.destroy();
		try
		{
			xa.setTransactionTimeout(30);
			fail("an XA function on a destroyed connection succeeded");
		}
		catch (XAException expected)
		{
			// The XAException must carry the resource manager error code XAER_RMERR.
			assertEquals(XAException.XAER_RMERR, expected.errorCode);
		}
	}

	@Test
	public void aClosedHandleIsRefused() throws Exception
	{
		Connection handle = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		handle.close();
		try
		{
			// Use after close throws the unchecked IllegalStateException, while a second close
			// below throws a ResourceException.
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
		catch (ResourceException expected)
		{
			// The cast shows the ResourceException is an EISResourceException whose inner
			// exception is ConnectionClosedException.
			assertTrue(((EISResourceException) expected).getTLException() instanceof ConnectionClosedException);
		}
	}
}
