/*
 * Drives the remoteconnector adapter as an application would, against a server run by
 * ServerProcess. Class setup builds a managed connection factory, a connection factory, an admin
 * connection and an interaction that most tests share through execute. Tests cover sessions,
 * queries with variables, options and data, prepared and callable statements, locks, cci and spi
 * local transactions, metadata, record factories, pooling, events sent to a caller's
 * ConnectionManager, request matching and large uploads. The static helpers read and warning are
 * also used by RemoteConnectorErrorsTest.
 */
package com.drabenix.remoteconnector.jca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.remoteconnector.jca.cci.ConnectionSpecImpl;
import com.drabenix.remoteconnector.jca.cci.EISConnection;
import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remoteconnector.jca.cci.EISRecordFactory;
import com.drabenix.remoteconnector.jca.cci.RequestRecord;
import com.drabenix.remoteconnector.jca.cci.ResponseRecord;
import com.drabenix.remoteconnector.jca.cci.ResultSet;
import com.drabenix.remoteconnector.jca.cci.ResultSetMetaData;
import com.drabenix.remoteconnector.jca.spi.ConnectionManagerImpl;
import com.drabenix.remoteconnector.jca.spi.ConnectionRequestInfoImpl;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5 to 14 and 16 of the remoteconnector adapter, used as an application uses it, against a
 * server process; job 2: this package's ServerShutdown stops that server.
 */
public class RemoteConnectorJobsTest
{
	private static ServerProcess s_server;
	private static ManagedConnectionFactoryImpl s_managedFactory;
	private static ConnectionFactory s_factory;
	private static Connection s_connection;
	private static Interaction s_interaction;
	private static ConnectionManagerImpl s_collectedManager;

	@BeforeClass
	public static void connect() throws Exception
	{
		s_server = new ServerProcess();
		s_managedFactory = new ManagedConnectionFactoryImpl("localhost", s_server.port, -1);
		s_factory = (ConnectionFactory) s_managedFactory.createConnectionFactory();
		s_connection = s_factory.getConnection(new ConnectionSpecImpl("admin", "secret"));
		s_interaction = s_connection.createInteraction();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		try
		{
			// stopWith must report a stop; destroy in finally still ends the process if it did not
			// stop or if stopWith threw.
			assertTrue("the server did not stop", s_server.stopWith("com.drabenix.remoteconnector.manager.peers.ServerShutdown"));
		}
		finally
		{
			s_server.destroy();
		}
	}

	@Test
	public void job5OpensAConnectionWithASessionOrWithoutCredentials() throws Exception
	{
		// A connection opened with credentials has a session ID starting with the user name and a
		// dash, while one opened without them has a null session.
		assertTrue(((EISConnection) s_connection).getSessionID().startsWith("admin-"));
		Connection anonymous = s_factory.getConnection();
		assertNull(((EISConnection) anonymous).getSessionID());
		anonymous.close();
	}

	@Test
	public void job6LogsOnAndOffByInteraction() throws Exception
	{
		// The logon response carries a new guest session, which the query then names instead of
		// the connection's admin session.
		ResponseRecord logon = execute(EISInteractionSpec.LOGON, new RequestRecord.Logon("guest", "guest"));
		String session = logon.getSessionID();
		assertTrue(session.startsWith("guest-"));
		RequestRecord.Query query = new RequestRecord.Query("1 + 1");
		query.setSessionID(session);
		assertEquals("2", read(execute(EISInteractionSpec.QUERY, query)));

		// LOGOFF gives an empty result; afterwards the same query is refused with a warning naming
		// the ended session.
		assertEquals("", read(execute(EISInteractionSpec.LOGOFF, new RequestRecord.Logoff(session))));
		assertEquals("Unknown session: " + session, warning(execute(EISInteractionSpec.QUERY, query)));
	}

	@Test
	public void job7RunsAQueryWithVariablesOptionsAndData() throws Exception
	{
		// The query counts the two b elements of the data and appends $tag, bound to x, giving
		// <r>2x</r>.
		RequestRecord.Query query = new RequestRecord.Query("declare variable $tag external; <r>{count(//b)}{$tag}</r>",
			new ByteArrayInputStream("<a><b/><b/></a>".getBytes("UTF-8")));
		query.setVariable("tag", "xs:string", "x");
		query.setQueryOption("indent", "no");
		ResultSet result = execute(EISInteractionSpec.QUERY, query).getResultSet();

		assertEquals("<r>2x</r>", read(result));
		// A query that succeeds has no warnings: getWarnings returns null.
		assertNull(result.getWarnings());
		ResultSetMetaData metaData = result.getMetaData();
		assertTrue(metaData.isXML());
		assertEquals("text/xml", metaData.getContentType());
		assertEquals("no", metaData.getQueryOptions().get("indent"));
		// An atomic result gives text/plain, whereas the element result above gives text/xml.
		assertEquals("text/plain", execute(EISInteractionSpec.QUERY, new RequestRecord.Query("1")).getResultSet().getMetaData().getContentType());
	}

	@Test
	public void job8RunsPreparedAndCallableQueries() throws Exception
	{
		// Preparing returns no data, only a statement ID in the metadata.
		ResultSet prepared = execute(EISInteractionSpec.PREPARED_QUERY, new RequestRecord.Query("declare variable $x external; $x * 3")).getResultSet();
		assertEquals("", read(prepared));
		String statementID = prepared.getMetaData().getStatementID();
		assertNotNull(statementID);

		RequestRecord.Query byID = new RequestRecord.Query();
		byID.setStatementID(statementID);
		byID.setVariable("x", "xs:integer", "5");
		// Running by ID with $x bound to 5 gives 5 * 3 = 15; a CALLABLE_QUERY runs its own text
		// and gives 9.
		assertEquals("15", read(execute(EISInteractionSpec.PREPARED_QUERY, byID)));
		assertEquals("9", read(execute(EISInteractionSpec.CALLABLE_QUERY, new RequestRecord.Query("3 * 3"))));
	}

	@Test
	public void job9LocksAndUnlocks() throws Exception
	{
		Connection guest = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		Interaction guestInteraction = guest.createInteraction();
		try
		{
			// A null warning means success: admin locks job9, guest is refused while admin holds
			// it, and guest succeeds once admin unlocks.
			assertNull(warning(execute(EISInteractionSpec.LOCK, new RequestRecord.Transaction(null, "job9"))));
			assertEquals("job9 is locked by another session.", warning((ResponseRecord) guestInteraction.execute(EISInteractionSpec.LOCK, new RequestRecord.Transaction(null, "job9"))));
			assertNull(warning(execute(EISInteractionSpec.UNLOCK, new RequestRecord.Transaction(null, "job9"))));
			assertNull(warning((ResponseRecord) guestInteraction.execute(EISInteractionSpec.LOCK, new RequestRecord.Transaction(null, "job9"))));
		}
		finally
		{
			guest.close();
		}
	}

	@Test
	public void job10RunsCciAndSpiLocalTransactions() throws Exception
	{
		// A second begin by interaction is refused while the first runs: the warning shows where the transaction stands.
		LocalTransaction cci = s_connection.getLocalTransaction();
		cci.begin();
		// The shared interaction belongs to the same connection as the cci transaction, so its
		// begin meets the transaction already started.
		assertEquals("A transaction has already begun.", transactionWarning(s_interaction, "begin"));
		cci.commit();
		// After commit, a commit by interaction finds no transaction.
		assertEquals("No transaction to commit.", transactionWarning(s_interaction, "commit"));

		// The spi transaction runs under the managed connection's own session, signed in from a Subject.
		ManagedConnection managed = s_managedFactory.createManagedConnection(subject("admin", "secret"), null);
		// A handle from this managed connection gives an interaction under the same session, so
		// its begin meets the spi transaction.
		Interaction interaction = ((Connection) managed.getConnection(null, null)).createInteraction();
		managed.getLocalTransaction().begin();
		assertEquals("A transaction has already begun.", transactionWarning(interaction, "begin"));
		managed.getLocalTransaction().rollback();
		assertEquals("No transaction to rollback.", transactionWarning(interaction, "rollback"));
		// destroy ends this managed connection, which was made outside any pool.
		managed.destroy();
	}

	@Test
	public void job11RefusesXA() throws Exception
	{
		try
		{
			// The managed connection behind the shared handle refuses XA with
			// NotSupportedException.
			managedConnection(s_connection).getXAResource();
			fail("an XAResource was given");
		}
		catch (NotSupportedException expected)
		{
		}
	}

	@Test
	public void job12GivesTheThreeMetaData() throws Exception
	{
		ResourceAdapterMetaData adapter = s_factory.getMetaData();
		assertEquals("Drabenix Remote Connector", adapter.getAdapterName());
		assertEquals("Drabenix", adapter.getAdapterVendorName());
		assertEquals("1.0", adapter.getAdapterVersion());
		assertEquals("1.5", adapter.getSpecVersion());
		// Only EISInteractionSpec is listed as a supported interaction spec.
		assertArrayEquals(new String[] {EISInteractionSpec.class.getName()}, adapter.getInteractionSpecsSupported());
		assertEquals("Drabenix", s_connection.getMetaData().getEISProductName());
		assertEquals("1.0", s_connection.getMetaData().getEISProductVersion());

		ManagedConnection managed = s_managedFactory.createManagedConnection(subject("guest", "guest"), null);
		ManagedConnectionMetaData metaData = managed.getMetaData();
		assertEquals("Drabenix", metaData.getEISProductName());
		// The user name comes from the Subject's credential, both in the managed connection's
		// metadata and in that of its handle.
		assertEquals("guest", metaData.getUserName());
		assertEquals("guest", ((Connection) managed.getConnection(null, null)).getMetaData().getUserName());
		managed.destroy();
	}

	@Test
	public void job13MakesMappedRecordsAndRefusesIndexedOnes() throws Exception
	{
		EISRecordFactory factory = (EISRecordFactory) s_factory.getRecordFactory();
		// A mapped record named request with a statement entry is taken by execute as a query
		// request.
		MappedRecord mapped = factory.createMappedRecord("request");
		mapped.put("statement", "'mapped'");
		assertEquals("mapped", read((ResponseRecord) s_interaction.execute(EISInteractionSpec.QUERY, mapped)));
		RequestRecord.Query query = factory.createQueryRequestRecord("string(.)", new ByteArrayInputStream("abc".getBytes("UTF-8")), ((EISConnection) s_connection).getSessionID());
		ResponseRecord output = factory.createResponseRecord("output");
		// The factory builds a query over the data abc under the shared session; execute with an
		// output record fills that record and returns true.
		assertTrue(s_interaction.execute(EISInteractionSpec.QUERY, query, output));
		assertEquals("abc", read(output));
		try
		{
			// Indexed records are refused with NotSupportedException.
			factory.createIndexedRecord("indexed");
			fail("an indexed record was made");
		}
		catch (NotSupportedException expected)
		{
		}
	}

	@Test
	public void job14PoolsManagedConnectionsAndSendsEventsToTheCallersManager() throws Exception
	{
		Connection first = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		ManagedConnectionImpl pooled = managedConnection(first);
		// Closing the handle returns its managed connection to the factory's pool, and the next
		// request with the same credentials gets that same one back.
		first.close();
		Connection again = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		assertSame(pooled, managedConnection(again));
		again.close();

		CallersConnectionManager manager = new CallersConnectionManager();
		// A factory made with a ConnectionManager sends allocation through
		// CallersConnectionManager instead of the adapter's own pool.
		ConnectionFactory factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("localhost", s_server.port, -1).createConnectionFactory(manager);
		Connection handle = factory.getConnection();
		LocalTransaction transaction = handle.getLocalTransaction();
		transaction.begin();
		transaction.commit();
		transaction.begin();
		transaction.rollback();
		handle.close();
		// Each begin, commit and rollback, and the close, sent one event to the listener, in this
		// order.
		assertEquals(Arrays.asList(new String[] {"started", "committed", "started", "rolled back", "closed"}), manager.m_events);
		assertSame(handle, manager.m_closedHandle);

		Connection matched = factory.getConnection();
		// The second getConnection matches the managed connection that close freed, so none is
		// created and m_created is the one matched.
		assertSame(manager.m_created, managedConnection(matched));
		assertEquals("1", read((ResponseRecord) matched.createInteraction().execute(EISInteractionSpec.QUERY, new RequestRecord.Query("1"))));
		matched.close();
	}

	@Test
	public void job14KeepsTheSharedPoolWhenAnotherManagerForItIsCollected() throws Exception
	{
		// Finalized as the collector would; kept, so the collector does not finalize it once more.
		s_collectedManager = new ConnectionManagerImpl(new ManagedConnectionFactoryImpl("localhost", s_server.port, -1));
		s_collectedManager.finalize();
		// After the other manager's finalize, a connection must still be obtained and closed
		// through the shared factory.
		s_factory.getConnection(new ConnectionSpecImpl("guest", "guest")).close();
	}

	@Test
	public void job14TellsRequestsApartByEachCredentialDatabaseAndPort()
	{
		// ad with min and a with dmin both run together as admin, so equality must compare user
		// and password apart.
		assertFalse(new ConnectionRequestInfoImpl("ad", "min").equals(new ConnectionRequestInfoImpl("a", "dmin")));
		// Requests that differ only in database must not be equal.
		assertFalse(new ConnectionRequestInfoImpl("admin", "secret", "db1").equals(new ConnectionRequestInfoImpl("admin", "secret", "db2")));
		assertFalse(new ConnectionRequestInfoImpl("h", 3, 12).equals(new ConnectionRequestInfoImpl("h", 23, 1)));
		// Requests whose user, password and database are all equal must be equal.
		assertEquals(new ConnectionRequestInfoImpl("admin", "secret", "db1"), new ConnectionRequestInfoImpl("admin", "secret", "db1"));
	}

	@Test(timeout = 60000)
	public void job16UploadsDataBelowAndAboveTheMaximumConcreteDataLength() throws Exception
	{
		byte[] big = new byte[40000];
		Arrays.fill(big, (byte) 'x');
		assertEquals("5", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("string-length(.)", new ByteArrayInputStream("small".getBytes("UTF-8"))))));
		assertEquals("40000", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("string-length(.)", new ByteArrayInputStream(big)))));
		// The two streams are read as one data input: 40000 + 2 gives 40002 characters.
		InputStream[] streams = {new ByteArrayInputStream(big), new ByteArrayInputStream("yz".getBytes("UTF-8"))};
		assertEquals("40002", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("string-length(.)", streams))));

		File file = File.createTempFile("job16", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(big);
		out.close();
		RequestRecord.Query query = new RequestRecord.Query("string-length(.)");
		// A File under data is read for its contents, giving the same 40000 characters as the
		// array.
		query.put("data", file);
		assertEquals("40000", read(execute(EISInteractionSpec.QUERY, query)));
	}

	/** Runs a transaction function by interaction; its warning tells the server's refusal. */
	private static String transactionWarning(Interaction interaction, String function) throws Exception
	{
		return warning((ResponseRecord) interaction.execute(new EISInteractionSpec(function), new RequestRecord()));
	}

	/** @return A Subject carrying a user's password credential for the test's factory. */
	private static Subject subject(String user, String password)
	{
		PasswordCredential credential = new PasswordCredential(user, password.toCharArray());
		// A JCA factory picks from a Subject the PasswordCredential tied to itself, so this
		// credential is tied to s_managedFactory.
		credential.setManagedConnectionFactory(s_managedFactory);
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(credential);
		return subject;
	}

	/** @return The warning of a response, once its result has been read; null if none. */
	static String warning(ResponseRecord response) throws Exception
	{
		// The data is drained and discarded before getWarnings is read.
		read(response);
		ResultSet result = response.getResultSet();
		return (result.getWarnings() == null) ? null : result.getWarnings().getMessage();
	}

	static ResponseRecord execute(InteractionSpec spec, RequestRecord request) throws ResourceException
	{
		return (ResponseRecord) s_interaction.execute(spec, request);
	}

	static ManagedConnectionImpl managedConnection(Connection connection)
	{
		return ((EISConnection) connection).getManagedConnection();
	}

	/** @return The result's data as UTF-8 text. */
	static String read(ResponseRecord response) throws Exception
	{
		return read(response.getResultSet());
	}

	static String read(ResultSet result) throws Exception
	{
		InputStream in = result.getBinaryStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until -1 and decodes all bytes at once as UTF-8, so a
		// character split across chunks still decodes whole.
		for (int count; (count = in.read(buffer)) != -1;)
		{
			data.write(buffer, 0, count);
		}
		return data.toString("UTF-8");
	}

	/**
	 * An application server's part with container sign-on: the managed connection signs in from
	 * the Subject, and is matched again for that user once its handle is closed.
	 */
	private static final class CallersConnectionManager implements ConnectionManager, ConnectionEventListener
	{
		/**
		 * Event names in the order the listener received them.
		 */
		final List m_events = new ArrayList();
		ManagedConnection m_created;
		Object m_closedHandle;
		private final Set m_free = new HashSet();
		private final Subject m_subject = subject("admin", "secret");

		public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo info) throws ResourceException
		{
			// Matching uses the free set and the fixed admin Subject; only when nothing matches is
			// a managed connection created, kept in m_created and registered for events.
			ManagedConnection connection = factory.matchManagedConnections(m_free, m_subject, info);
			if (connection == null)
			{
				connection = m_created = factory.createManagedConnection(m_subject, info);
				connection.addConnectionEventListener(this);
			}
			// Removing it from m_free marks it in use; for a newly created connection the remove
			// does nothing.
			m_free.remove(connection);
			return connection.getConnection(m_subject, info);
		}

		public void connectionClosed(ConnectionEvent event)
		{
			m_events.add("closed");
			m_closedHandle = event.getConnectionHandle();
			// The event source is the managed connection, which goes back into m_free for the next
			// allocateConnection to match.
			m_free.add(event.getSource());
		}

		public void localTransactionStarted(ConnectionEvent event)
		{
			m_events.add("started");
		}

		public void localTransactionCommitted(ConnectionEvent event)
		{
			m_events.add("committed");
		}

		public void localTransactionRolledback(ConnectionEvent event)
		{
			m_events.add("rolled back");
		}

		public void connectionErrorOccurred(ConnectionEvent event)
		{
			m_events.add("error");
		}
	}
}
