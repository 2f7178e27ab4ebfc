package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.ntask.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class is used to write messages onto the network, followed by any
 * trailing data registered with the DownloadManager for the message id.
 * <p>
 * Whenever a WriteTask is created, connectionPeer.getWriter(messageId) is
 * called to return a connection. If an IOException occurs writing the
 * message, the connection is closed and getWriter is called again. This
 * continues until the write succeeds, getWriter throws a TLIOException or
 * RETRY_COUNT writes have failed; a shutdown message (operation 97 or 98)
 * is not sent again.
 */
public final class WriteTask implements Worker {
	/** Retry count for sending. */
	private static final int RETRY_COUNT = 5;

	/**
	 * Class name for use in logging and other diagnostics.
	 */
	private final static String m_className = WriteTask.class.getName();

	/**
	 * The message that is being processed for this task.
	 */
	private Message m_message;

	/**
	 * Message id, unmutable, cached since it is used on every write.
	 */
	private final String m_messageId;

	/**
	 * Message mode, unmutable, cached for efficiency. Used to determine
	 * whether or not the message is streaming.
	 */
	private final short m_messageMode;

	/** The connection that is used to send information to the server. */
	private Connection m_connection;

	/** The DownloadManager singleton. */
	private static final DownloadManager m_downloadManager = DownloadManager.getDownloadManager();

	/**
	 * The size of the buffer used to transmit data to the server.
	 */
	private final static int BLOCK_SIZE = 512;

	/**
	 * An unmutable reference to the connection peer that should be used to
	 * retrieve a connection if the one that is being used to send messages
	 * fails.
	 */
	private final ConnectionPeer m_connectionPeer;

	/** The ManagedInputStream used to read the data from the server */
	private ManagedInputStream m_managedInputStream;

	/** Stream for reading objects (messages) */
	private ObjectInputStream m_inputStream;

	/** Stream for writing objects (messages) */
	private ObjectOutputStream m_outputStream;

	private static final long THREAD_WAIT_TIME = 100L;

	private static final LogListener m_connectionLog = ConnectionManager.getConnectionLogListener();

	/**
	 * Creates a write task for a message. The connection peer is used to get
	 * a connection on which the message is written.
	 * <p>
	 * 
	 * @param message
	 *            The message to be sent.
	 * @param connectionPeer
	 *            The ConnectionPeer used to retrieve a valid connection when
	 *            the one being used fails.
	 * 
	 * @throws TLIOException
	 *             When a connection cannot be obtained.
	 */
	protected WriteTask(Message message, ConnectionPeer connectionPeer) throws TLIOException {

		// The message for this, cache some of the more used information for
		// speed of access.
		m_message = message;
		// The id and mode are cached because execute's finally clears m_message, while the logs
		// and toString still need the id.
		m_messageId = m_message.getId();
		m_messageMode = m_message.getMode();

		// Save the following references.
		// Retrieve appropriately mode specific connection.
		m_connection = connectionPeer.getWriter(message.getId());
		// If getWriter throws TLIOException here, no task is created.
		m_connectionPeer = connectionPeer;

		// now open the input and output streams associated with the connection.
		m_inputStream = m_connection.getObjectInputStream();
		// Both streams always belong to m_connection. Whenever writeMessage replaces the
		// connection, it fetches both streams again.
		m_outputStream = m_connection.getObjectOutputStream();

		if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
			String msg = "Write task created for message " + message.getId();
			event.set("message", msg);
			ConnectionManager.logConnectionEvent(event);
		}

	}

	/**
	 * Executes the send by writing the message to the network,
	 * 
	 * @see com.drabenix.util.ntask.Worker#execute()
	 */
	public final void execute() {
		if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
			String msg = "Executing write task for message " + m_messageId;
			event.set("message", msg);
			ConnectionManager.logConnectionEvent(event);
		}

		try {
			short op = m_message.getOperation();

			// For operation 1 in streaming mode 2, the message object itself is not written.
			// Trailer descriptor 0 means trailing data is waiting in the DownloadManager under
			// this message id.
			if (op == Message.OPERATION_RESPONSE) {
				// mode 2 is streaming
				if (m_messageMode != Message.MODE_BOUND) {
					writeMessage();
				}

				if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE) {
					sendData();
				}
			}
			else {
				writeMessage();

				// Holding this stream's monitor keeps other code that synchronizes on the same
				// stream out until binding and the data send are both finished.
				synchronized (m_inputStream) {
					if (m_messageMode == Message.MODE_BOUND || op == Message.OPERATION_TRAILER) {
						bindInputStream();
						if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE) {
							sendData();
						}
					}
				}
			}
		}
		catch (IOException ex) {
			// writeMessage and sendData both report failures this way.
			if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
				String message = "Send failed: message id=" + m_messageId + ", conn=" + m_connection;
				event.set("message", message);
				event.set("exception", ex);
				ConnectionManager.logConnectionEvent(event);
			}

			// Need to wake up the guy waiting on the response.
			// Just grab the pending download for this message id and
			// try to set an exception message to break that guy out of his wait.
			ManagedInputStream mis = (ManagedInputStream) m_downloadManager.popResponseInputStream(m_messageId);
			// Popping removes the pending stream from the map; bindInputStream may have popped it
			// already. It is then failed so its reader stops waiting for a response. A message
			// sent with no response awaited has none.
			if (mis == null) {
				mis = m_managedInputStream;
			}
			if (mis != null) {
				mis.notifySendMessageFailed(ex);
			}
			return;
		}
		finally {
			// This runs on every path, so the task stops holding the message, and toString
			// afterwards shows only the connection.
			m_message = null;
		}
	}

	/**
	 * Processes the timeout for this WriteTask. The connection is immediately
	 * closed.
	 * <p>
	 * 
	 */
	public final void timeOut() {
		if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
			String message = "Write task timed out: message id=" + m_messageId + ", conn=" + m_connection;
			event.set("message", message);
			ConnectionManager.logConnectionEvent(event);
		}

		// Close this connection.
		m_connection.close();
	}

	/**
	 * This method encapsulates sending the message to the server without the
	 * trailing data.
	 */
	private final void writeMessage() throws IOException {
		try {
			// Sending the message to the network.
			boolean writeSucceeded = false;
			// The loop ends only on a successful write, on an exception from getWriter, on the
			// failed write of operation 97 or 98, or after RETRY_COUNT failed writes. Each failed
			// write closes the connection first.
			int tries = 0;
			while (!writeSucceeded) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
					LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
					String xml_message = "Writing Message: id=" + m_messageId + ", conn=" + m_connection + ", op="
							+ m_message.getOperation() + ", trailing data="
							+ (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE);
					event.set("message", xml_message);
					ConnectionManager.logConnectionEvent(event);
				}

				// Send the message.
				try {
					m_outputStream.writeObject(m_message);
					writeSucceeded = true;
				}
				catch (IOException ex) {
					if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
						LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
						event.set("message", "conn=" + m_connection);
						event.set("exception", ex);
						ConnectionManager.logConnectionEvent(event);
					}

					// Close the bad connection.
					if (m_connection != null) {
						m_connection.close();
						if (++tries == RETRY_COUNT) {
							throw ex;
						}

						short operation = m_message.getOperation();
						// Operations 98 and 97 do not request a new connection; their send fails
						// with the connection.
						if (operation != Message.OPERATION_SERVER_SHUTDOWN && operation != Message.OPERATION_CLIENT_SHUTDOWN) {
							// Go get a new one.
							try {
								m_connection = m_connectionPeer.getWriter(m_messageId);
							}
							catch (TLIOException tlioe) {
								LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
								event.set("exception", tlioe);
								ConnectionManager.logConnectionEvent(event);
								throw tlioe;
							}
						}
						else {
							throw ex;
						}

						// Now open the input and output streams associated with
						// the connection.
						m_inputStream = m_connection.getObjectInputStream();
						m_outputStream = m_connection.getObjectOutputStream();
					}
					else {
						// This is reached only when there is no connection to close and replace.
						throw new IOException("Response failed on bound connection: " + m_messageId);
					}
				}
			}

			if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
				LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
				String xml_message = "Message complete: id=" + m_messageId + ", embeddedDataSize="
						+ m_message.getEmbeddedTrailerSize();
				event.set("message", xml_message);
				ConnectionManager.logConnectionEvent(event);
			}

			// Clearing pending and notifying under the message's monitor means a waiter that tests
			// pending under the same lock cannot miss the wake-up. notify wakes only one waiter.
			synchronized (m_message) {
				// Let any waiters on this message know we have sent the message.
				// The Whole message was NOT sent, just part with a stream
				// waiting to give up some data, if any.
				m_message.setPending(false);

				// Need to make sure any references to the object stream is
				// removed.
				short op = m_message.getOperation();
				// For operations 1 and 2 the trailer is reset, so the message holds no stream
				// reference after it has been sent.
				if ((op == Message.OPERATION_TRAILER) || op == Message.OPERATION_RESPONSE) {
					m_message.resetTrailer();
				}

				// Now notify the waiter on this message.
				m_message.notify();
			}
		}
		finally {
			// The streams must be flushed to ensure that all objects serialized
			// including
			// the Message(s) are sent additionally reset() must be called or
			// the
			// classes used in the messages won't be loaded but rather continue
			// to be
			// cached, thus keeping the old references and never using the new
			// versions.
			try {
				// This also runs after a failed write. Errors here are logged, not thrown, so they
				// do not replace the original exception.
				m_outputStream.flush();
				m_outputStream.reset();
			}
			catch (IOException ex) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
					LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
					event.set("exception", ex);
					ConnectionManager.logConnectionEvent(event);
				}
			}
		}
	}

	/**
	 * This method gets the input stream that is to be bound by the Requestor to
	 * the ManagedInputStream that is in the pending download map and has it's
	 * binding waiting on the InputStream.
	 */
	private final void bindInputStream() {
		// Retrieve from pending download map so that it is off the list once
		// writing the response to the network is complete.
		m_managedInputStream = (ManagedInputStream) m_downloadManager.popResponseInputStream(m_messageId);

		// Set up the inputStream and connection.
		m_managedInputStream.setInputStream(m_inputStream, true);
		m_managedInputStream.setConnection(m_connection);
	}

	/**
	 * Once the Message is written, this Task will write any embedded stream.
	 * The header and data stream are taken from the DownloadManager by
	 * message id, followed by a stream terminator.
	 */
	private final void sendData() throws IOException {
		if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
			String xml_message = "Writing Data: id=" + m_messageId + ", conn=" + m_connection + ", op="
					+ m_message.getOperation();
			event.set("message", xml_message);
			ConnectionManager.logConnectionEvent(event);
		}

		// Retrieve from pending download map so that it is off the list once
		// writing the response to the network is complete.
		byte[] header = m_downloadManager.popDataHeader(m_messageId);
		// Both entries leave the DownloadManager at this point, whether or not the send that
		// follows succeeds.
		InputStream dataStream = m_downloadManager.popDataStream(m_messageId);
		int totalBytes = 0;

		try {
			// If there is a header, write it.
			if (header != null) {
				m_outputStream.write(header);
				totalBytes += header.length;
			}

			// now write the data stream, BLOCK_SIZE bytes per read.
			byte[] buffer = new byte[BLOCK_SIZE];
			int bytesRead = dataStream.read(buffer);
			while (bytesRead != -1) {
				m_outputStream.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;
				bytesRead = dataStream.read(buffer);
			}

			// Now the stream terminator, to tell guy doing read that all data
			// is here.
			StreamTerminator terminator = ConnectionManager.createStreamTerminator(m_message.getSourcePeerAddress());
			// The terminator is written as an object right after the raw bytes on the same stream,
			// and the reader uses it to find the end of the data.
			m_outputStream.writeObject(terminator);
		}
		catch (IOException ex) {
			if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
				event.set("message", "conn=" + m_connection);
				event.set("exception", ex);
				ConnectionManager.logConnectionEvent(event);
			}
			// The data is cut short, so the connection is closed and the send fails.
			m_connection.close();
			throw ex;
		}
		finally {
			if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
				LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
				// totalBytes counts only the bytes written before any failure.
				String xml_message = "Data complete (" + totalBytes + "): id=" + m_messageId;
				event.set("message", xml_message);
				ConnectionManager.logConnectionEvent(event);
			}

			// The streams must be flushed to ensure that all objects serialized
			// including
			// the Message(s) are sent additionally reset() must be called or
			// the
			// classes used in the messages won't be loaded but rather continue
			// to be
			// cached, thus keeping the old references and never using the new
			// versions.
			try {
				m_outputStream.flush();
				m_outputStream.reset();
			}
			catch (IOException ex) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
					LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
					event.set("exception", ex);
					ConnectionManager.logConnectionEvent(event);
				}
			}

			try {
				// The data stream is closed on every path, including after a write failure.
				dataStream.close();
			}
			catch (Exception ex) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
					LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
					event.set("message", "conn=" + m_connection);
					event.set("exception", ex);
					ConnectionManager.logConnectionEvent(event);
				}
			}
		}
	}

	/**
	 * Returns a string representation of this object. This is overridden to get
	 * rid of the memory pointer that is included in the Object.toString()
	 * method. This is much more usable for debug purposes.
	 * 
	 * @return A human readable string representing this object.
	 */
	public final String toString() {
		UnsyncStringBuffer usb = new UnsyncStringBuffer();
		usb.append(m_className);

		if (m_message != null) {
			usb.append(" message=");
			usb.append(m_messageId);
		}

		if (m_connection != null) {
			usb.append(" connection=");
			usb.append(m_connection.toString());
		}
		return usb.toString();
	}

	/**
	 * Wakes a thread waiting on the bound connection.
	 */
	final void releaseBoundConnection() {
		// This wakes one thread waiting on the connection's monitor; the caller must not hold a
		// lock that thread needs.
		synchronized (m_connection) {
			m_connection.notify();
		}
	}

}
