/*
 * Exercises the client connection manager against fake peers. Each fake peer is a local
 * ServerSocket served on a daemon thread of the shared pool: it reads the first message of a
 * connection and writes a chosen reply. pair() gives connected sockets for driving read tasks
 * directly. Class setup makes the manager's first connect against a peer that answers with empty
 * settings, keeps any IOException for a1, and then starts a ServerProcess that d1 uses and stop()
 * destroys. Most cases assert an effect seen from the far end, such as a socket closed by the
 * client, a response stream closed, or a reader thread ended.
 */
package com.drabenix.remoteconnector.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.error.TLIOException;
import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remoteconnector.jca.cci.RequestRecord;
import com.drabenix.remoteconnector.jca.cci.ResponseRecord;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client's connection manager, its peers, read and write tasks and facades. The manager is
 * one per process, so the cases run in name order: those that need it without peers first, the
 * shutdown of all its peers last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionsTest
{
	/**
	 * Daemon threads, so a fake peer still blocked in accept or read cannot keep the JVM running
	 * after the cases end; the cached pool lets several fake peers wait at once.
	 */
	private static final ExecutorService PEERS = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Set only when the first getConnectionManager call throws an IOException; if the connect
	 * succeeds it stays null, and the instanceof check in a1 then fails.
	 */
	private static Exception s_handshakeFailure;
	private static ServerProcess s_server;

	/** Writes a fake peer's answer to the first message of a connection. */
	private interface Reply
	{
		void write(Message request, ObjectOutputStream out) throws IOException;
	}

	@BeforeClass
	public static void connect() throws Exception
	{
		// A peer that answers the handshake with no settings at all.
		ServerSocket listener = new ServerSocket(0);
		answer(listener, (request, out) -> out.writeObject(new Message("1", request.getSourcePeerAddress(), request.getTargetPeerAddress(), new Properties())));
		try
		{
			// The IOException is caught and kept rather than failing the setup, so the other cases
			// still run and a1 alone reports the outcome.
			ConnectionManager.getConnectionManager(-1, listener.getLocalPort(), "127.0.0.1", null);
		}
		catch (IOException e)
		{
			s_handshakeFailure = e;
		}
		// If no connection came, closing the listener makes the waiting accept fail, so the
		// answering task cannot serve a later connect.
		listener.close();
		// Started only after the handshake attempt; d1 uses its port.
		s_server = new ServerProcess();
	}

	@AfterClass
	public static void stop()
	{
		s_server.destroy();
	}

	@Test
	public void a1_aHandshakeAnswerThatMakesNoPeerFailsTheConnect()
	{
		// The message includes the kept value, so a successful connect (null) or another exception
		// type shows up in the failure text.
		assertTrue("connected with no peer: " + s_handshakeFailure, s_handshakeFailure instanceof IOException);
	}

	@Test
	public void a2_aShutdownWithNoPeersEndsQuietly()
	{
		// Runs after a1, while the failed handshake has left the manager without peers; the case
		// passes when shutdown returns without throwing.
		ConnectionManager.getConnectionManager().shutdown();
	}

	@Test(timeout = 30000)
	public void b1_aReadTaskEndsOnAResponseWhoseStreamIsClosedAndAnswersATrailerRequestWithNoData() throws Exception
	{
		Socket[] pair = pair();
		// A response with mode 2 and operation 1 whose source holds one byte, while a
		// ManagedInputStream that is already closed is registered under its id b1, so nothing will
		// ever read that byte.
		Message response = new Message("b1", address(1), address(2), null);
		response.setMode((short) 2);
		response.setOperation((short) 1);
		response.setSourceInputStream(new ByteArrayInputStream(new byte[] {1}));
		ManagedInputStream closed = new ManagedInputStream();
		closed.close();
		DownloadManager.getDownloadManager().addResponseInputStream("b1", closed);
		Connection connection = new Connection(pair[1], Connection.READER);
		ReadTask task = new ReadTask(connection, new ConnectionPeer(properties("-1")));
		task.setInitialMessage(response);
		// The task runs on its own thread so that join, limited to 5 seconds, can tell a finished
		// reader from one left waiting.
		Thread reader = new Thread(task::execute);
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse("the reader waits on a stream no one reads", reader.isAlive());

		pair = pair();
		// Second part: a message with operation 2 and a null peer; the far end must receive a
		// StreamTerminator as the first object.
		Message trailer = new Message("b2", address(1), address(2), null);
		trailer.setOperation((short) 2);
		task = new ReadTask(new Connection(pair[1], Connection.READER), null);
		task.setInitialMessage(trailer);
		PEERS.submit(task::execute);
		assertTrue(new ObjectInputStream(pair[0].getInputStream()).readObject() instanceof StreamTerminator);
		pair[0].close();
	}

	@Test
	public void b2_aConnectionThatAResetPeerCannotReadIsClosed() throws Exception
	{
		// Port 0 peer; after reset, startReading must close the connection rather than leave it
		// open.
		ConnectionPeer peer = new ConnectionPeer(properties("0"));
		peer.reset();
		Connection connection = new Connection(pair()[1], Connection.READER);
		peer.startReading(connection, new ReadTask(connection, peer));
		assertTrue(connection.isClosed());
	}

	@Test(timeout = 30000)
	public void b3_aTimedOutPeerEndsItsReaderThreads() throws Exception
	{
		ConnectionPeer peer = new ConnectionPeer(properties("0"));
		Connection connection = new Connection(pair()[1], Connection.READER);
		// Snapshots of live threads before and after startReading; their difference must be
		// exactly one new thread, which is taken as the reader that timeout has to end.
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		peer.startReading(connection, new ReadTask(connection, peer));
		Set started = new HashSet(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		assertEquals(1, started.size());
		// The join waits up to 5 seconds for that reader to stop.
		peer.timeout(ConnectionManager.TIMEOUT_STANDARD);
		Thread reader = (Thread) started.iterator().next();
		reader.join(5000);
		assertFalse("the reader thread stays", reader.isAlive());
	}

	@Test
	public void b4_aStreamTimingOutAfterItsPeerIsGoneIsLeft()
	{
		PeerAddress gone = new PeerAddress("127.0.0.1", "1", "2");
		// The case only requires timeoutStream with TIMEOUT_ABORT to return without throwing for
		// this address.
		ConnectionManager.getConnectionManager().timeoutStream(new Message("1", gone, gone, null), ConnectionManager.TIMEOUT_ABORT);
	}

	@Test(timeout = 60000)
	public void c1_aWriterTheServerTurnsAwayOrAnswersWronglyClosesItsSocket() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		ConnectionPeer peer = peerOf(listener);
		// First connect: the fake peer echoes the request with its operation changed to 94, and
		// getWriter must throw TLIOException.
		Future full = answer(listener, (request, out) -> {
			request.setOperation((short) 94);
			out.writeObject(request);
		});
		try
		{
			peer.getWriter("c1");
			fail("the server is at capacity");
		}
		catch (TLIOException expected)
		{
		}
		// full.get() yields the fake peer's socket; closedByPeer reads it to end of stream, which
		// only comes once the client side closed its end.
		assertTrue("the refused socket stays open", closedByPeer((Socket) full.get()));

		// Second connect on the same listener: three raw bytes that form no serialized object, and
		// getWriter must again throw TLIOException.
		Future wrong = answer(listener, (request, out) -> out.write(new byte[] {1, 2, 3}));
		try
		{
			peer.getWriter("c2");
			fail("the answer is no message");
		}
		catch (TLIOException expected)
		{
		}
		assertTrue("the failed socket stays open", closedByPeer((Socket) wrong.get()));
		listener.close();
	}

	@Test(timeout = 60000)
	public void c2_aMessageThatCannotBeWrittenFailsItsResponseStream() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		ConnectionPeer peer = peerOf(listener);
		answer(listener, (request, out) -> out.writeObject(request));
		// The data holds a plain Object, which is not Serializable, so writing this message
		// through an ObjectOutputStream fails with NotSerializableException.
		Message message = new Message("c3", peer.getRemotePeerAddress(), peer.getLocalPeerAddress(), new Object[] {new Object()});
		message.setOperation((short) 98);
		ManagedInputStream response = new ManagedInputStream();
		// Registered under c3, the message's id; the case expects the failed write to close this
		// stream.
		DownloadManager.getDownloadManager().addResponseInputStream("c3", response);
		peer.sendMessage(message);
		// Polls up to 100 times every 100 ms, about 10 seconds, for the stream to close.
		for (int i = 0; i < 100 && !response.isClosed(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue("the write is retried forever", response.isClosed());
		listener.close();
	}

	@Test(timeout = 60000)
	public void c3_aRequestWhoseDataCannotBeSentClosesItsConnection() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		ConnectionPeer peer = peerOf(listener);
		Future writer = answer(listener, (request, out) -> out.writeObject(request));
		ConnectionManager manager = ConnectionManager.getConnectionManager();
		// A mode 2 request whose source stream throws on its first read, so its data can never be
		// sent.
		Message message = manager.createMessage(peer.getRemotePeerAddress(), null);
		message.setMode((short) 2);
		message.setSourceInputStream(new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("The data cannot be read");
			}
		});
		InputStream response = manager.request((short) 2, message);
		// The response is read on a pool thread so that a blocking read cannot hold the test; the
		// assertion then needs the client to close the fake peer's socket.
		PEERS.submit(() -> response.read());
		assertTrue("the connection is kept without its terminator", closedByPeer((Socket) writer.get()));
		listener.close();
	}

	@Test(timeout = 120000)
	public void d1_aFacadeThatShutsDownLeavesTheOtherFacadeOfTheServerConnected() throws Exception
	{
		// Two managed connections come from one factory and one subject against the ServerProcess;
		// the first facade is shut down normally, and the second must still run a query.
		ManagedConnectionFactoryImpl factory = new ManagedConnectionFactoryImpl("localhost", s_server.port, -1);
		PasswordCredential credential = new PasswordCredential("admin", "secret".toCharArray());
		credential.setManagedConnectionFactory(factory);
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(credential);
		ManagedConnectionImpl first = (ManagedConnectionImpl) factory.createManagedConnection(subject, null);
		ManagedConnectionImpl second = (ManagedConnectionImpl) factory.createManagedConnection(subject, null);
		first.getManagerFacade().shutdown(null, ManagerFacade.NORMAL_SHUTDOWN);
		javax.resource.cci.Connection connection = (javax.resource.cci.Connection) second.getConnection(null, null);
		ResponseRecord response = (ResponseRecord) connection.createInteraction().execute(EISInteractionSpec.QUERY, new RequestRecord.Query("1 + 1"));
		InputStream in = response.getResultSet().getBinaryStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Reads the result's binary stream to its end byte by byte; the query 1 + 1 must give the
		// UTF-8 text 2.
		for (int b; (b = in.read()) != -1;)
		{
			data.write(b);
		}
		assertEquals("2", data.toString("UTF-8"));
	}

	@Test
	public void z1_aShutdownReachesThePeers()
	{
		// Last by name order, so it shuts down a manager that now holds the peers made by the
		// earlier cases; it passes when shutdown returns.
		ConnectionManager.getConnectionManager().shutdown();
	}

	/** @return The settings of a peer listening on the given port, "-1" for none. */
	private static Properties properties(String port)
	{
		Properties properties = new Properties();
		properties.setProperty("port", port);
		return properties;
	}

	private static PeerAddress address(int port)
	{
		// peerOf passes this address together with one whose second and third parts are swapped.
		return new PeerAddress("127.0.0.1", String.valueOf(port), "-1");
	}

	/** @return A peer of the manager whose writers connect to the listener. */
	private static ConnectionPeer peerOf(ServerSocket listener) throws IOException
	{
		ConnectionPeer peer = new ConnectionPeer(properties("-1"));
		peer.init(address(listener.getLocalPort()), new PeerAddress("127.0.0.1", "-1", String.valueOf(listener.getLocalPort())), null);
		return peer;
	}

	/** @return A connected pair of sockets: the far end, whose object stream header is sent, and the near end. */
	private static Socket[] pair() throws IOException
	{
		ServerSocket listener = new ServerSocket(0);
		Socket far = new Socket("127.0.0.1", listener.getLocalPort());
		// The far end sends its object stream header at once, since an ObjectInputStream
		// constructor on the near end blocks until it has read that header.
		new ObjectOutputStream(far.getOutputStream()).flush();
		Socket near = listener.accept();
		// One accept is all that is needed; closing the listener leaves the two sockets connected.
		listener.close();
		return new Socket[] {far, near};
	}

	/** On a thread of its own: takes the next connection, reads its first message and answers it. */
	private static Future answer(ServerSocket listener, Reply reply)
	{
		// The accepted socket is the Future's result, so a case can later test with closedByPeer
		// whether the client closed it.
		return PEERS.submit(() -> {
			Socket socket = listener.accept();
			Connection connection = new Connection(socket, Connection.READER);
			Message request = (Message) connection.getObjectInputStream().readObject();
			ObjectOutputStream out = connection.getObjectOutputStream();
			reply.write(request, out);
			// Flushes so the reply leaves the stream buffer before the task ends.
			out.flush();
			return socket;
		});
	}

	/** @return True once the other end closed the socket, false if it is still open after five seconds. */
	private static boolean closedByPeer(Socket socket) throws IOException
	{
		// Each read waits at most 5 seconds; data is discarded until end of stream, and a timeout
		// on any read means the other end is still open.
		socket.setSoTimeout(5000);
		try
		{
			while (socket.getInputStream().read(new byte[512]) != -1)
			{
			}
			return true;
		}
		catch (SocketTimeoutException e)
		{
			return false;
		}
	}
}
