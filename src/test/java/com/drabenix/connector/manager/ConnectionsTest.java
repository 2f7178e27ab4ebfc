/*
 * Tests the messaging layer's connections, messages and shutdown. Most tests work against a server
 * started in this process on a free port. The helpers play a client by hand: a handshake over raw
 * object streams, and a listener that answers each writer the server opens with a chosen
 * operation. The tests check that reads, writes, trailers and timeouts end or fail instead of
 * waiting forever when data fails partway or a stream is closed. One test starts a server process
 * of its own to see that a shutdown reaches a listening client.
 */
package com.drabenix.connector.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.ServerProcess;
import com.drabenix.bootstrap.Bootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Connections, messages and shutdown of the messaging layer, against a server in this process or in one of its own. */
public class ConnectionsTest
{
	/**
	 * The port of the server started in this process, which the handshake helpers connect to.
	 */
	private static int s_port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The socket is closed straight after its port is read, leaving a port that was just free
		// for the bootstrap to bind.
		ServerSocket free = new ServerSocket(0);
		s_port = free.getLocalPort();
		free.close();
		System.setProperty("server.port", String.valueOf(s_port));
		new Bootstrap().startServer();
	}

	@Test
	public void aPeerAddressIsNotEqualToNull()
	{
		assertFalse(new PeerAddress("localhost", "1", "2").equals(null));
	}

	@Test
	public void aFileTrailerOutsideTheSharedFolderIsNotRead() throws Exception
	{
		// The file lies in target, outside target/shared, which becomes the temporary folder
		// below. Reading it as a file trailer must therefore fail with an IOException.
		File file = new File("target", "trailer.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("data".getBytes("UTF-8"));
		out.close();
		PeerAddress address = new PeerAddress("localhost", "1", "2");
		Message message = new Message("1", address, address, null);
		message.m_trailerSourceDescriptor = Message.TRAILER_FILE;
		message.m_trailerFilePath = file.getAbsolutePath();
		String temp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", new File("target", "shared").getAbsolutePath());
		try
		{
			message.getTrailer().close();
			fail("A file outside the shared folder was read");
		}
		catch (IOException expected)
		{
		}
		finally
		{
			// Restored, so that later tests see the real temporary folder.
			System.setProperty("java.io.tmpdir", temp);
		}
	}

	@Test(timeout = 30000)
	public void aSilentClientDoesNotHoldUpTheListener() throws Exception
	{
		// A short timeout lets the listener give up on the silent socket. A handshake on a second
		// socket must then still get an answer, and the default of 300000 ms is put back
		// afterwards.
		ManagedInputStream.setTimeoutLength(1000);
		Socket silent = new Socket("127.0.0.1", s_port);
		try
		{
			assertNotNull(handshake(s_port, "-1"));
		}
		finally
		{
			silent.close();
			ManagedInputStream.setTimeoutLength(300000);
		}
	}

	@Test(timeout = 120000)
	public void theServerTellsAListeningClientThatItShutsDown() throws Exception
	{
		// A server of its own, since the shutdown class is run against its port and ends it.
		ServerProcess server = new ServerProcess();
		ServerSocket listener = new ServerSocket(0);
		try
		{
			handshake(server.port, String.valueOf(listener.getLocalPort()));
			ServerProcess.java("com.drabenix.connector.manager.peers.ServerShutdown", String.valueOf(server.port));
			// After the shutdown starts, the server opens a writer to the client's listener. Once
			// it is answered with ESTABLISH, the next message it sends is the shutdown.
			ObjectInputStream in = answerWriter(listener, Message.OPERATION_ESTABLISH);
			assertEquals(Message.OPERATION_SERVER_SHUTDOWN, ((Message) in.readObject()).getOperation());
		}
		finally
		{
			listener.close();
			server.destroy();
		}
	}

	@Test(timeout = 60000)
	public void aWriterRefusedForCapacityIsClosed() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		// getWriter runs on its own thread because it waits for the listener's answer. An
		// ESTABLISH_FAILED answer must make the server close that socket, so the read sees -1.
		final ConnectionPeer peer = listeningClientPeer(listener);
		new Thread()
		{
			public void run()
			{
				try
				{
					peer.getWriter("1");
				}
				catch (Exception expected)
				{
				}
			}
		}.start();
		assertEquals(-1, answerWriter(listener, Message.OPERATION_ESTABLISH_FAILED).read());
		listener.close();
	}

	@Test(timeout = 60000)
	public void aShutdownMessageThatCannotBeWrittenIsNotSentForever() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		ConnectionPeer peer = listeningClientPeer(listener);
		// A 1 MiB message is written on a writer whose far end is closed before the task runs. The
		// writing thread must stop within 20 seconds instead of retrying.
		Message message = ConnectionManager.getConnectionManager().createMessage(peer.getRemotePeerAddress(), new byte[1 << 20]);
		message.setOperation(Message.OPERATION_SERVER_SHUTDOWN);
		ObjectInputStream[] writerEnd = new ObjectInputStream[1];
		final WriteTask task = newWriteTask(message, peer, listener, writerEnd);
		writerEnd[0].close();
		Thread writer = new Thread()
		{
			public void run()
			{
				task.execute();
			}
		};
		writer.start();
		writer.join(20000);
		assertFalse("The write is retried on a closed connection", writer.isAlive());
		listener.close();
	}

	@Test(timeout = 60000)
	public void aRequestWhoseDataFailsPartwayFailsItsResponseStream() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		ConnectionPeer peer = listeningClientPeer(listener);
		Message message = ConnectionManager.getConnectionManager().createMessage(peer.getRemotePeerAddress(), "query");
		// In bound mode the response stream is returned before the message's data is set. The data
		// source then throws on its first read, and the response read must fail instead of
		// waiting.
		InputStream response = ConnectionManager.getConnectionManager().request(Message.MODE_BOUND, message);
		message.setSourceInputStream(new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("The data could not be read");
			}
		}, false);
		ObjectInputStream[] writerEnd = new ObjectInputStream[1];
		newWriteTask(message, peer, listener, writerEnd).execute();
		try
		{
			response.read();
			fail("The response stream waits on data that was never sent in full");
		}
		catch (IOException expected)
		{
		}
		writerEnd[0].close();
		listener.close();
	}

	@Test(timeout = 30000)
	public void aResponseForAClosedStreamEndsTheReader() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", listener.getLocalPort());
		PeerAddress address = new PeerAddress("localhost", "1", "2");
		Message message = new Message("closed", address, address, null);
		message.setOperation(Message.OPERATION_RESPONSE);
		message.m_trailerSourceDescriptor = Message.TRAILER_REMOTE;
		// The stream for the response's ID is closed before the reader gets the message, and the
		// reader must still end within 10 seconds.
		ManagedInputStream stream = new ManagedInputStream();
		stream.setPendingMessage(message);
		stream.close();
		DownloadManager.getDownloadManager().addResponseInputStream(message.getId(), stream);
		Thread reader = startReader(listener, client, message);
		reader.join(10000);
		assertFalse("The reader waits on a closed stream", reader.isAlive());
		client.close();
		listener.close();
	}

	@Test(timeout = 30000)
	public void aTrailerWhoseDataFailsPartwayIsNotEndedAsComplete() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", listener.getLocalPort());
		PeerAddress address = new PeerAddress("localhost", "1", "2");
		Message message = new Message("cut", address, address, null);
		message.setOperation(Message.OPERATION_TRAILER);
		// The data gives one byte and then fails. The client drains the raw bytes until -1, and
		// the object that follows must not be read back as a normal end.
		DownloadManager.getDownloadManager().addDataStream(message.getId(), new SequenceInputStream(
			new ByteArrayInputStream(new byte[] {1}), new InputStream()
			{
				public int read() throws IOException
				{
					throw new IOException("The data could not be read");
				}
			}));
		startReader(listener, client, message);
		ObjectInputStream in = new ObjectInputStream(client.getInputStream());
		while (in.read() != -1)
		{
		}
		try
		{
			in.readObject();
			fail("Data cut short was ended as complete");
		}
		catch (IOException expected)
		{
		}
		client.close();
		listener.close();
	}

	@Test(timeout = 30000)
	public void aTrailerWithNoDataIsEndedAtOnce() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", listener.getLocalPort());
		PeerAddress address = new PeerAddress("localhost", "1", "2");
		// No data stream is registered for this ID, so the first object the client reads is a
		// StreamTerminator.
		Message message = new Message("none", address, address, null);
		message.setOperation(Message.OPERATION_TRAILER);
		startReader(listener, client, message);
		assertTrue(new ObjectInputStream(client.getInputStream()).readObject() instanceof StreamTerminator);
		client.close();
		listener.close();
	}

	@Test
	public void aConnectionThatAResetPeerCannotReadIsClosed() throws Exception
	{
		Properties properties = new Properties();
		// Port "0", and a reset, leave a peer that cannot read. The connection it is handed must
		// be closed by startReading.
		properties.setProperty("port", "0");
		ConnectionPeer peer = new ConnectionPeer(properties);
		peer.reset();
		ServerSocket listener = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", listener.getLocalPort());
		// The client sends only an object stream header, so that the accepted socket has a header
		// to read.
		new ObjectOutputStream(client.getOutputStream()).flush();
		Connection connection = new Connection(listener.accept(), (short) 1);
		peer.startReading(connection, new ReadTask(connection, peer));
		assertTrue(connection.isClosed());
		client.close();
		listener.close();
	}

	@Test(timeout = 30000)
	public void readingAnArrayToTheEndAppliesTheTerminatorsConfiguration() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		ConnectionPeer peer = listeningClientPeer(listener);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.write(new byte[] {1, 2, 3});
		// The terminator follows three bytes of data. The first read returns 3 and the second
		// returns -1, and 3 and 7 become the peer's minimum and maximum connections.
		out.writeObject(new StreamTerminator(3, 7, Message.MAX_CONCRETE_DATA_LENGTH, ManagedInputStream.READ_TIMEOUT_LENGTH, 0, 60000));
		out.close();
		ManagedInputStream in = new ManagedInputStream();
		in.setPendingMessage(new Message("1", peer.getRemotePeerAddress(), peer.getLocalPeerAddress(), null));
		in.setInputStream(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		byte[] data = new byte[16];
		assertEquals(3, in.read(data));
		assertEquals(-1, in.read(data));
		assertEquals(3, peer.getMinimumConnections());
		assertEquals(7, peer.getMaximumConnections());
		listener.close();
	}

	@Test
	public void aStreamTimingOutAfterItsPeerIsGoneIsLeft()
	{
		PeerAddress gone = new PeerAddress("127.0.0.1", "1", "2");
		// The peer at this address was never connected, and timing out its stream must return
		// without throwing.
		ConnectionManager.getConnectionManager().timeoutStream(new Message("1", gone, gone, null), ConnectionManager.TIMEOUT_ABORT);
	}

	/** Starts a reader on the client's connection, as if it had just read the message. */
	private static Thread startReader(ServerSocket listener, Socket client, Message message) throws Exception
	{
		// The header is flushed first, so that an object input stream opened on the accepted
		// socket has something to read. The peer's port "-1" is the same value the handshake
		// helper passes for a client with no listener.
		new ObjectOutputStream(client.getOutputStream()).flush();
		Properties properties = new Properties();
		properties.setProperty("port", "-1");
		final ReadTask task = new ReadTask(new Connection(listener.accept(), (short) 1), new ConnectionPeer(properties));
		task.setInitialMessage(message);
		Thread reader = new Thread()
		{
			public void run()
			{
				task.execute();
			}
		};
		reader.start();
		return reader;
	}

	/** Does a client's handshake with the server at the port, as ConnectionManager.connectToServer does. */
	private static Message handshake(int port, String listenPort) throws Exception
	{
		// Sends the handshake message over fresh object streams and returns the server's first
		// answer before closing the socket.
		Socket socket = new Socket("127.0.0.1", port);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		Properties properties = new Properties();
		properties.setProperty("port", listenPort);
		properties.setProperty("remotePort", String.valueOf(port));
		properties.setProperty("remoteHost", "127.0.0.1");
		// The source address names the server's port first and the listen port second, and the
		// destination address mirrors them.
		Message message = new Message("1@test", new PeerAddress("127.0.0.1", String.valueOf(port), listenPort),
			new PeerAddress("127.0.0.1", listenPort, String.valueOf(port)), properties);
		message.setOperation(Message.OPERATION_HANDSHAKE);
		out.writeObject(message);
		out.flush();
		Message response = (Message) in.readObject();
		socket.close();
		return response;
	}

	/** @return The peer of this process's server for a client listening on the listener. */
	private static ConnectionPeer listeningClientPeer(ServerSocket listener) throws Exception
	{
		String listenPort = String.valueOf(listener.getLocalPort());
		handshake(s_port, listenPort);
		// The server files the peer under the client's listen port and its own port, so this
		// address finds it.
		return ConnectionManager.getConnectionManager().getPeer(new PeerAddress("127.0.0.1", listenPort, String.valueOf(s_port)));
	}

	/** Creates a write task for the message on a writer that the listener takes; the writer's far end goes in writerEnd[0]. */
	private static WriteTask newWriteTask(final Message message, final ConnectionPeer peer, ServerSocket listener,
		ObjectInputStream[] writerEnd) throws Exception
	{
		// The WriteTask constructor waits until the listener answers, so it runs on another thread
		// while this one answers. The one-element array carries the task out of that thread.
		final WriteTask[] task = new WriteTask[1];
		Thread creator = new Thread()
		{
			public void run()
			{
				try
				{
					task[0] = new WriteTask(message, peer);
				}
				catch (Exception e)
				{
				}
			}
		};
		creator.start();
		writerEnd[0] = answerWriter(listener, Message.OPERATION_ESTABLISH);
		creator.join();
		return task[0];
	}

	/** Takes the server's next writer on the listener and answers its opening message with the operation. */
	private static ObjectInputStream answerWriter(ServerSocket listener, short operation) throws Exception
	{
		// The 20-second timeouts make a writer that never comes fail the accept or read instead of
		// hanging the test.
		listener.setSoTimeout(20000);
		Socket socket = listener.accept();
		socket.setSoTimeout(20000);
		// The header is flushed before the input stream is made, so that neither end waits on the
		// other's header.
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		// The server's opening message is sent back with only its operation changed.
		Message open = (Message) in.readObject();
		open.setOperation(operation);
		out.writeObject(open);
		out.flush();
		return in;
	}
}
