/*
 * Runs each numbered job of the connector against a server started as a separate process. The
 * class setup signs in as admin once. The shared connection and interaction then serve most tests
 * through the `execute` and `read` helpers, and the server process is destroyed after all of them.
 * Some tests open their own guest connections, or their own factory with a test connection
 * manager. That manager records pool matching and connection events. Transactions, locks, XA
 * functions, metadata, record factories and large or multi-part uploads are each checked by what
 * the server answers.
 */
package com.drabenix.connector.jca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.EISRecordFactory;
import com.drabenix.connector.jca.cci.RecordFactoryImpl;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.cci.ResultSet;
import com.drabenix.connector.jca.cci.ResultSetMetaData;
import com.drabenix.connector.jca.spi.ConnectionManagerImpl;
import com.drabenix.connector.jca.spi.ConnectionRequestInfoImpl;
import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 to 14 and 16 of the connector adapter, used as an application uses it, against a server process. */
public class ConnectorJobsTest
{
	/**
	 * The external server; its port is used both for the shared factory and for the factories made
	 * by the job 14 tests.
	 */
	private static ServerProcess s_server;
	private static ConnectionFactory s_factory;
	private static Connection s_connection;
	private static Interaction s_interaction;

	@BeforeClass
	public static void connect() throws Exception
	{
		s_server = new ServerProcess();
		// No connection manager is passed here, so the adapter pools the connections itself. The
		// first job 14 test relies on this when it expects the same managed connection back.
		s_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("localhost", s_server.port, -1).createConnectionFactory();
		// The admin session opened here is the one under which every call through `s_interaction`
		// runs.
		s_connection = s_factory.getConnection(new ConnectionSpecImpl("admin", "secret"));
		s_interaction = s_connection.createInteraction();
	}

	@AfterClass
	public static void stop()
	{
		// Ends the server process, so that it does not outlive the test run.
		s_server.destroy();
	}

	@Test
	public void job5OpensAConnectionWithASessionOrWithoutCredentials() throws Exception
	{
		assertTrue(((EISConnection) s_connection).getSessionID().startsWith("admin-"));
		// Without a connection spec the handle signs in as no one, and its session ID is null.
		Connection anonymous = s_factory.getConnection();
		assertNull(((EISConnection) anonymous).getSessionID());
		anonymous.close();
	}

	@Test
	public void job6LogsOnAndOffByInteraction() throws Exception
	{
		Connection anonymous = s_factory.getConnection();
		Interaction interaction = anonymous.createInteraction();
		// A logon returns the new session ID both on the record and on its result set; the next
		// assertion checks that the two match.
		ResponseRecord logon = (ResponseRecord) interaction.execute(EISInteractionSpec.LOGON, new RequestRecord.Logon("guest", "guest"));
		String session = logon.getResultSet().getSessionID();
		assertTrue(session.startsWith("guest-"));
		assertEquals(session, logon.getSessionID());
		// The handle's session is the one its interactions run under.
		((EISConnection) anonymous).setSessionID(session);
		RequestRecord.Query query = new RequestRecord.Query("1 + 1");
		// Runs under the guest session set just above; "1 + 1" evaluates to "2".
		assertEquals("2", read((ResponseRecord) interaction.execute(EISInteractionSpec.QUERY, query)));

		// Logging off returns no data. The same query, now run under the ended session, is
		// answered with an "Unknown session" warning.
		assertEquals("", read((ResponseRecord) interaction.execute(EISInteractionSpec.LOGOFF, new RequestRecord.Logoff(session))));
		assertEquals("Unknown session: " + session, warning((ResponseRecord) interaction.execute(EISInteractionSpec.QUERY, query)));
		anonymous.close();
	}

	@Test
	public void job7RunsAQueryWithVariablesOptionsAndData() throws Exception
	{
		// The data holds two b elements and $tag is bound to "x". The query therefore builds
		// `<r>2x</r>`, which stays on one line because indenting is turned off.
		RequestRecord.Query query = new RequestRecord.Query("declare variable $tag external; <r>{count(//b)}{$tag}</r>",
			new ByteArrayInputStream("<a><b/><b/></a>".getBytes("UTF-8")));
		query.setVariable("tag", "xs:string", "x");
		query.setQueryOption("indent", "no");
		ResultSet result = execute(EISInteractionSpec.QUERY, query).getResultSet();

		assertEquals("<r>2x</r>", read(result));
		assertNull(result.getWarnings());
		ResultSetMetaData metaData = result.getMetaData();
		assertTrue(metaData.isXML());
		assertEquals("text/xml", metaData.getContentType());
		// The options that were sent come back in the result's metadata.
		assertEquals("no", metaData.getQueryOptions().get("indent"));
		assertEquals("2 4 6", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("for $i in 1 to 3 return $i * 2"))));
	}

	@Test
	public void job8RunsPreparedAndCallableQueries() throws Exception
	{
		// Preparing a query returns no data, only a statement ID for later calls.
		ResultSet prepared = execute(EISInteractionSpec.PREPARED_QUERY, new RequestRecord.Query("declare variable $x external; $x * 3")).getResultSet();
		assertEquals("", read(prepared));
		String statementID = prepared.getMetaData().getStatementID();
		assertNotNull(statementID);

		// This request has no query text and names only the statement. With $x bound to 5, the
		// prepared "$x * 3" gives 15, and the same ID comes back.
		RequestRecord.Query byID = new RequestRecord.Query();
		byID.setStatementID(statementID);
		byID.setVariable("x", "xs:integer", "5");
		ResultSet result = execute(EISInteractionSpec.PREPARED_QUERY, byID).getResultSet();
		assertEquals("15", read(result));
		assertEquals(statementID, result.getMetaData().getStatementID());
		// A callable query runs its text directly: 3 * 3 gives "9".
		assertEquals("9", read(execute(EISInteractionSpec.CALLABLE_QUERY, new RequestRecord.Query("3 * 3"))));
	}

	@Test
	public void job9LocksAndUnlocks() throws Exception
	{
		// A second user with its own connection, so that the lock named job9 can be contended
		// between two sessions.
		Connection guest = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		Interaction guestInteraction = guest.createInteraction();
		try
		{
			// Admin takes the lock, and guest is refused with a warning. Once admin unlocks,
			// guest's own lock succeeds with no warning.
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
		// The rollback sent by interaction ends the transaction that begin opened, and gives no
		// warning. This is why begin can be called again straight after.
		LocalTransaction cci = s_connection.getLocalTransaction();
		cci.begin();
		assertNull("begun", transactionWarning("rollback"));
		cci.begin();
		cci.commit();
		// After commit the server has no open transaction, so an explicit commit by interaction is
		// refused with a warning.
		assertEquals("No transaction to commit.", transactionWarning("commit"));
		cci.begin();
		cci.rollback();
		assertEquals("No transaction to rollback.", transactionWarning("rollback"));

		// The SPI local transaction of the managed connection behind the same handle follows the
		// same pattern as the CCI one above.
		javax.resource.spi.LocalTransaction spi = managedConnection(s_connection).getLocalTransaction();
		spi.begin();
		assertNull("begun", transactionWarning("commit"));
		spi.begin();
		spi.commit();
		assertEquals("No transaction to commit.", transactionWarning("commit"));
	}

	@Test
	public void job11SendsXAFunctionsToTheServer() throws Exception
	{
		// Each Xid is started, ended and prepared in turn, so the server holds all three as
		// prepared.
		XAResource xa = managedConnection(s_connection).getXAResource();
		Xid forgotten = new TestXid("job11-forgotten");
		Xid committed = new TestXid("job11-committed");
		Xid rolledBack = new TestXid("job11-rolled-back");
		for (Xid xid : new Xid[] {forgotten, committed, rolledBack})
		{
			xa.start(xid, XAResource.TMNOFLAGS);
			xa.end(xid, XAResource.TMSUCCESS);
			assertEquals(XAResource.XA_OK, xa.prepare(xid));
		}
		// The resource's own recover with TMSTARTRSCAN lists nothing, while the server's recover
		// function lists all three Xids by name.
		assertEquals(0, xa.recover(XAResource.TMSTARTRSCAN).length);
		assertEquals(new HashSet(Arrays.asList(new String[] {"job11-forgotten", "job11-committed", "job11-rolled-back"})), recovered());
		// Forget, commit and rollback each remove one prepared Xid, so none is left.
		xa.forget(forgotten);
		xa.commit(committed, false);
		xa.rollback(rolledBack);
		assertEquals(Collections.EMPTY_SET, recovered());

		// The timeout set on the resource is both reported back locally and read from the server
		// as "30".
		assertTrue(xa.setTransactionTimeout(30));
		assertEquals(30, xa.getTransactionTimeout());
		assertEquals("30", read(execute(new EISInteractionSpec("getTimeout"), new RequestRecord())));
	}

	@Test
	public void job12GivesTheThreeMetaData() throws Exception
	{
		// Resource adapter metadata comes from the factory, connection metadata from the handle,
		// and managed connection metadata from the managed connection behind the handle.
		ResourceAdapterMetaData adapter = s_factory.getMetaData();
		assertEquals("Drabenix Connector", adapter.getAdapterName());
		assertEquals("Drabenix", adapter.getAdapterVendorName());
		assertEquals("1.0", adapter.getAdapterVersion());
		assertEquals("1.5", adapter.getSpecVersion());
		assertArrayEquals(new String[] {EISInteractionSpec.class.getName()}, adapter.getInteractionSpecsSupported());
		assertTrue(adapter.supportsLocalTransactionDemarcation());

		ConnectionMetaData connection = s_connection.getMetaData();
		assertEquals("Drabenix", connection.getEISProductName());
		assertEquals("1.0", connection.getEISProductVersion());
		assertEquals("admin", connection.getUserName());

		ManagedConnectionMetaData managed = managedConnection(s_connection).getMetaData();
		assertEquals("Drabenix", managed.getEISProductName());
		assertEquals("admin", managed.getUserName());
		// The managed connection reports no limit, given as Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, managed.getMaxConnections());
	}

	@Test
	public void job13MakesMappedRecordsAndRefusesIndexedOnes() throws Exception
	{
		// The factory's record factory can build a query record bound to the admin session ID. A
		// caller-supplied output record passed to execute is filled in, and execute returns true.
		EISRecordFactory factory = (EISRecordFactory) s_factory.getRecordFactory();
		MappedRecord mapped = factory.createMappedRecord("request");
		assertEquals("request", mapped.getRecordName());
		RequestRecord.Query query = factory.createQueryRequestRecord("string(.)", new ByteArrayInputStream("abc".getBytes("UTF-8")), ((EISConnection) s_connection).getSessionID());
		ResponseRecord output = factory.createResponseRecord("output");
		assertTrue(s_interaction.execute(EISInteractionSpec.QUERY, query, output));
		assertEquals("abc", read(output));

		// A standalone record factory; its static createMappedRecord builds a named record from
		// the entries of a given map.
		RecordFactory plain = new RecordFactoryImpl();
		MappedRecord described = plain.createMappedRecord("described");
		described.setRecordShortDescription("a record");
		assertEquals("a record", described.getRecordShortDescription());
		assertEquals("b", RecordFactoryImpl.createMappedRecord("copy", Collections.singletonMap("a", "b")).get("a"));
		// Both factories refuse indexed records with NotSupportedException.
		for (RecordFactory each : new RecordFactory[] {factory, plain})
		{
			try
			{
				each.createIndexedRecord("indexed");
				fail("an indexed record was made");
			}
			catch (NotSupportedException expected)
			{
			}
		}
	}

	@Test
	public void job14PoolsManagedConnectionsAndSendsEventsToTheCallersManager() throws Exception
	{
		// Closing the guest handle returns its managed connection to the pool. Asking again for
		// the same user gets that very managed connection.
		Connection first = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		ManagedConnectionImpl pooled = managedConnection(first);
		first.close();
		Connection again = s_factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		assertSame(pooled, managedConnection(again));
		again.close();

		// This factory hands allocation to the test manager below, which registers itself as the
		// event listener of each managed connection it creates.
		CallersConnectionManager manager = new CallersConnectionManager();
		ConnectionFactory factory = (ConnectionFactory) new ManagedConnectionFactoryImpl("localhost", s_server.port, -1).createConnectionFactory(manager);
		Connection handle = factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		LocalTransaction transaction = handle.getLocalTransaction();
		transaction.begin();
		transaction.commit();
		transaction.begin();
		transaction.rollback();
		handle.close();
		// Each begin, commit and rollback produces one event, and closing the handle adds "closed"
		// last, carrying that handle.
		assertEquals(Arrays.asList(new String[] {"started", "committed", "started", "rolled back", "closed"}), manager.m_events);
		assertSame(handle, manager.m_closedHandle);

		// The close put the managed connection into the manager's free set. Matching therefore
		// returns the one that was created before, and it still runs queries.
		Connection matched = factory.getConnection(new ConnectionSpecImpl("guest", "guest"));
		assertSame(manager.m_created, managedConnection(matched));
		assertEquals("1", read((ResponseRecord) matched.createInteraction().execute(EISInteractionSpec.QUERY, new RequestRecord.Query("1"))));
		matched.close();
	}

	@Test
	public void job14KeepsTheSharedPoolWhenAnotherManagerForTheServerIsCollected() throws Exception
	{
		// finalize is called directly on another manager for the same server. The shared factory
		// must still get and close a connection afterwards.
		new ConnectionManagerImpl(new ManagedConnectionFactoryImpl("localhost", s_server.port, -1)).finalize();
		s_factory.getConnection(new ConnectionSpecImpl("guest", "guest")).close();
	}

	@Test
	public void job14TellsRequestsForOtherUsersOrDatabasesApart()
	{
		// Joined together, "bo"+"bpw" and "bob"+"pw" both read "bobpw". The requests must still
		// differ, so user and password have to be compared apart.
		assertFalse(new ConnectionRequestInfoImpl("bo", "bpw").equals(new ConnectionRequestInfoImpl("bob", "pw")));
		// Requests that differ only in their database are not equal.
		assertFalse(new ConnectionRequestInfoImpl("bob", "pw", "db1").equals(new ConnectionRequestInfoImpl("bob", "pw", "db2")));
		assertEquals(new ConnectionRequestInfoImpl("bob", "pw", "db1"), new ConnectionRequestInfoImpl("bob", "pw", "db1"));
	}

	@Test
	public void job16UploadsDataBelowAndAboveTheMaximumConcreteDataLength() throws Exception
	{
		// The two streams, of 40000 and 2 bytes, are read as one input, so the length is 40002.
		byte[] big = new byte[40000];
		Arrays.fill(big, (byte) 'x');
		assertEquals("5", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("string-length(.)", new ByteArrayInputStream("small".getBytes("UTF-8"))))));
		assertEquals("40000", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("string-length(.)", new ByteArrayInputStream(big)))));
		InputStream[] streams = {new ByteArrayInputStream(big), new ByteArrayInputStream("yz".getBytes("UTF-8"))};
		assertEquals("40002", read(execute(EISInteractionSpec.QUERY, new RequestRecord.Query("string-length(.)", streams))));

		File file = File.createTempFile("job16", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("<a><b/><b/><b/></a>".getBytes("UTF-8"));
		out.close();
		RequestRecord.Query query = new RequestRecord.Query("count(//b)");
		// A File given as the data entry is read from disk. It holds three b elements, so the
		// count is "3".
		query.put("data", file);
		assertEquals("3", read(execute(EISInteractionSpec.QUERY, query)));
	}

	/** Runs a transaction function by interaction; a warning tells the server's refusal. */
	private static String transactionWarning(String function) throws Exception
	{
		// The function runs with an empty request, and its warning, if any, is returned.
		return warning(execute(new EISInteractionSpec(function), new RequestRecord()));
	}

	/** @return The warning of a response, once its result has been read; null if none. */
	static String warning(ResponseRecord response) throws Exception
	{
		// The data is drained before the warnings are looked up, and the text that was read is
		// discarded.
		read(response);
		ResultSet result = response.getResultSet();
		return (result.getWarnings() == null) ? null : result.getWarnings().getMessage();
	}

	/** @return The Xids the server holds prepared, as their strings. */
	private static Set recovered() throws Exception
	{
		// The server lists one Xid per line. An empty answer splits into a single empty string,
		// which is removed, so nothing listed gives an empty set.
		String answer = read(execute(new EISInteractionSpec("recover"), new RequestRecord()));
		Set xids = new HashSet(Arrays.asList(answer.split("\n")));
		xids.remove("");
		return xids;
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
		// Copies the stream in 4096-byte chunks until read returns -1, then decodes all the bytes
		// as UTF-8 at once.
		InputStream in = result.getBinaryStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1;)
		{
			data.write(buffer, 0, count);
		}
		return data.toString("UTF-8");
	}

	/** An Xid whose string the server keeps. */
	private static final class TestXid implements Xid
	{
		private final String m_name;

		TestXid(String name)
		{
			m_name = name;
		}

		public int getFormatId()
		{
			// All test Xids share format ID 1 and an empty branch qualifier. Only the global ID,
			// made from the name's bytes, tells them apart.
			return 1;
		}

		public byte[] getGlobalTransactionId()
		{
			return m_name.getBytes();
		}

		public byte[] getBranchQualifier()
		{
			return new byte[0];
		}

		public String toString()
		{
			// recovered() compares the server's lines against these names.
			return m_name;
		}
	}

	/** An application server's part: one managed connection, matched again for its user once its handle is closed. */
	private static final class CallersConnectionManager implements ConnectionManager, ConnectionEventListener
	{
		/**
		 * `m_events` keeps the event names in the order they arrive. `m_created` is the last
		 * managed connection this manager made, and `m_free` holds the managed connections whose
		 * handles were closed.
		 */
		final List m_events = new ArrayList();
		ManagedConnection m_created;
		Object m_closedHandle;
		private final Set m_free = new HashSet();

		public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo info) throws ResourceException
		{
			// Matching runs only over the free managed connections. When none fits, a new one is
			// created and this manager is registered to receive its events.
			ManagedConnection connection = factory.matchManagedConnections(m_free, null, info);
			if (connection == null)
			{
				connection = m_created = factory.createManagedConnection(null, info);
				connection.addConnectionEventListener(this);
			}
			// Removed from the free set so that a managed connection is not handed out twice while
			// a handle to it is open.
			m_free.remove(connection);
			return connection.getConnection(null, info);
		}

		public void connectionClosed(ConnectionEvent event)
		{
			m_events.add("closed");
			m_closedHandle = event.getConnectionHandle();
			// The event's source is the managed connection, which becomes free again for the next
			// allocation.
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
