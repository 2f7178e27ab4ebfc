/*
 * Wraps a physical stream that arrives later for one pending Message, so the first read sends the
 * request synchronously and blocks until setInputStream, notifyWriteFailed, timeout or close wakes
 * it. Reads then pass through to the physical stream, counting bytes and stamping the activity
 * time that hasExpired and getTimeoutTime measure against the shared read timeout. On an object
 * stream, byte data ending at -1 is followed by a StreamTerminator object; its config values go to
 * the connection manager and the wrapper closes itself. setPendingMessage must come before any
 * read or close, since sending and logging use m_message. This object's monitor guards the handoff
 * between the reading thread and the thread that supplies the stream.
 */
package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.LostConnectionException;
import com.drabenix.error.system.NoResponseException;
import com.drabenix.error.system.StreamUnavailableException;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;

/**
 * This class is used to synchronize a message's request fulfillment with the
 * actions of a reader.
 */
public final class ManagedInputStream extends InputStream implements
		Timeoutable {

	private InputStream m_inputStream;

	private Message m_message;

	private boolean m_isClosed = false;

	/**
	 * Set before any cleanup work, so a second close, including one reached from read while a
	 * close is still draining, returns at once.
	 */
	private boolean m_closePending = false;

	private boolean m_hasTimedOut;

	private boolean m_isTerminated;

	private Exception m_sendMessageFailure;

	private int m_timeoutCause = -1; // Initialize to illegal value

	/**
	 * True once a stream is attached, a send has failed or a read was attempted; while false, the
	 * next read sends the request first.
	 */
	private boolean m_hasReadStarted;

	private long m_lastActivityTime = System.currentTimeMillis();

	private boolean m_hasObjectStream;

	private short m_operationType;

	/**
	 * Drain buffer for clearInputStream, allocated on first use.
	 */
	private byte[] m_buffer;

	private int m_bytesRead;

	private long m_readStart;

	private long m_lastReadTime;

	private Connection m_connection;

	private static final ConnectionManager m_connectionManager = ConnectionManager
			.getConnectionManager();

	public static final long DEFAULT_TIMEOUT_LENGTH = 300000; // 5 minutes

	/**
	 * Shared by every instance and read on each timeout check, so setTimeoutLength also affects
	 * streams already open.
	 */
	protected static long READ_TIMEOUT_LENGTH = DEFAULT_TIMEOUT_LENGTH;

	private static final String CLOSED_MESSAGE = "Stream has been closed";

	private static final int MAX_BUFFER_SIZE = 4096;

	protected ManagedInputStream() {

	}

    public void setConnection(Connection connection) {
        m_connection = connection;
    }
    
	public int available() throws IOException {

		checkStream();

		int available = m_inputStream.available();

		m_lastActivityTime = System.currentTimeMillis();

		return available;

	}

	public void close() throws IOException {

		synchronized (this) {
			if (m_isClosed || m_closePending) {
				return;
			}
			m_closePending = true;
			m_lastActivityTime = System.currentTimeMillis();
			// Monitoring stops before any draining, so a slow drain is not timed out underneath
			// close.
			m_connectionManager.stopMonitoringItem(this);
		}

		if (null != m_inputStream) {
			// A plain stream is closed; an object stream is left open and, only for bound-mode
			// messages or trailer operations, drained through its terminator instead.
			if (!m_hasObjectStream) {
			    m_inputStream.close();
			} else if ((m_message.getMode() == Message.MODE_BOUND)
					|| (m_operationType == Message.OPERATION_TRAILER)) {
			    if (!m_isTerminated) {
			        // Stream terminator has not been read yet
			        synchronized (m_inputStream) {
			            // Make sure we get the last terminator object
			            clearInputStream();
			        }
			     }
			}
		}
		if (null != m_inputStream) {
    		// Wakes any thread waiting on the physical stream's monitor, then detaches it from
    		// this wrapper.
    		synchronized (m_inputStream) {
    			m_inputStream.notify();
    		    m_inputStream = null; 
    		}
		}

		synchronized (this) {
			// A reader blocked in sendRequest wakes here and, finding no stream, gets a
			// NoResponseException.
			m_isClosed = true;

			// Wake up a reader that might be waiting in sendRequest()
			this.notify();
		}

		if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager
					.getConnectionLogListener());
			String xml_message = new StringBuffer().append(
					"Virtual stream closed for message: id=").append(
					m_message.getId()).append(", bytesTransferred=").append(
					getBytesRead()).toString();

			event.set("message", xml_message);
			ConnectionManager.logConnectionEvent(event);
		}
		
		
		// Nulling the connection makes the object stream release happen at most once per wrapper.
		if (m_connection != null) {
		    m_connection.releaseObjectInputStream();
		    m_connection.releaseObjectOutputStream();
		    m_connection = null;
		}

	}

	public void mark(int readlimit) {

		// A closed or timed-out stream makes mark a silent no-op.
		try {
			checkStream();
		} catch (IOException ioe) {
			return;
		}

		m_inputStream.mark(readlimit);
		m_lastActivityTime = System.currentTimeMillis();
	}

	public boolean markSupported() {

		try {
			checkStream();

		} catch (IOException ioe) {
			return false;
		}

		boolean supported = m_inputStream.markSupported();
		m_lastActivityTime = System.currentTimeMillis();
		return supported;

	}

	public int read() throws IOException {

		// After the terminator or a plain end of stream, reads return -1 without touching the
		// physical stream.
		if (m_isTerminated) {
		    if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
				LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager
						.getConnectionLogListener());
				String xml_message = new StringBuffer().append(
						"Read called on ManagedInputStream after end of stream was detected: id=")
						.append(m_message.getId()).toString();
				event.set("message", xml_message);
				ConnectionManager.logConnectionEvent(event);
			}
			return -1;
		}
		// Sends the request and blocks until a stream is attached or the wait ends in failure.
		if (!m_hasReadStarted) {
			sendRequest();
		}

		checkStream();

		int result;
		try {
			result = m_inputStream.read();
		} catch (NullPointerException npe) {
			close();
			if (m_hasReadStarted) {
                throw new TLIOException(new LostConnectionException());
			} else {
			    throw new TLIOException(new NoResponseException());
			}
		} finally {
            // Marked even on failure, so a later read never resends the request.
            m_hasReadStarted = true;
		}

		if (result == -1) {
			// On an object stream, -1 only ends the current block of bytes; the next object
			// decides whether the stream is finished.
			if (m_hasObjectStream) {
				try {
					Object object = ((ObjectInputStream) m_inputStream)
							.readObject();
					// Any other object leaves the stream unterminated, and -1 is still returned.
					if (object instanceof StreamTerminator) {
						m_isTerminated = true;
						long[] configData = ((StreamTerminator) object)
								.getConnectionConfigValues();
						if (configData != null) {
							m_connectionManager.updateClientConfig(m_message,
									configData);
						}
						close();
					}
				} catch (ClassNotFoundException cnfe) {
					// shouldn't happen
				}

			} else {
				m_isTerminated = true;
			}
			// Reaching the end having read zero bytes is an error, even though the stream is
			// already marked terminated.
			if (m_bytesRead == 0) {
			    throw new IOException("The physical stream did not provide any data");
			}
		} else {
			m_bytesRead++;
			m_lastActivityTime = System.currentTimeMillis();
			m_lastReadTime = m_lastActivityTime;
		}

		return result;
	}

	public int read(byte[] data) throws IOException {
		// A null array fails at data.length before any request is sent.
		return read(data, 0, data.length);
	}

	public int read(byte[] data, int offset, int length) throws IOException {

		if (m_isTerminated) {
		    if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
				LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager
						.getConnectionLogListener());
				String xml_message = new StringBuffer().append(
						"Read called on ManagedInputStream after end of stream was detected: id=")
						.append(m_message.getId()).toString();
				event.set("message", xml_message);
				ConnectionManager.logConnectionEvent(event);
			}
			return -1;
		}
		if (!m_hasReadStarted) {
			sendRequest();
		}

		checkStream();

		int result;
		try {
			result = m_inputStream.read(data, offset, length);
		} catch (NullPointerException npe) {
			close();
            if (m_hasReadStarted) {
                throw new TLIOException(new LostConnectionException());
            } else {
                throw new TLIOException(new NoResponseException());
            }
		} finally {
            m_hasReadStarted = true;
		}

		if (result == -1) {
			if (m_hasObjectStream) {
				try {
					Object object = ((ObjectInputStream) m_inputStream)
							.readObject();
					if (object instanceof StreamTerminator) {
						m_isTerminated = true;
						long[] configData = ((StreamTerminator) object)
								.getConnectionConfigValues();
						if (configData != null) {
							m_connectionManager.updateClientConfig(m_message,
									configData);
						}
						close();
					}
				} catch (ClassNotFoundException cnfe) {
					// shouldn't happen
				}

			} else {
				m_isTerminated = true;
			}
			if (m_bytesRead == 0) {
			    throw new IOException("The physical stream did not provide any data");
			}
		} else {
			// Partial reads are counted as returned: reads of 4096 and 100 bytes leave m_bytesRead
			// at 4196.
			m_bytesRead += result;
			m_lastActivityTime = System.currentTimeMillis();
			m_lastReadTime = m_lastActivityTime;
		}
		return result;
	}

	public void reset() throws IOException {

		checkStream();

		m_inputStream.reset();
		m_lastActivityTime = System.currentTimeMillis();

	}

	public void notifySendMessageFailed(Exception cause) {
		synchronized (this) {
            m_hasReadStarted = true;
			// The cause is stored before timeout runs, so the reader woken in sendRequest rethrows
			// it wrapped rather than a NoResponseException.
			m_sendMessageFailure = cause;
		}
		timeout(ConnectionManager.TIMEOUT_IOEXCEPTION);
	}

	public long skip(long length) throws IOException {

		checkStream();

		long actual = m_inputStream.skip(length);
		m_lastActivityTime = System.currentTimeMillis();

		return actual;

	}

	public final void timeout(int timeoutCause) {
		m_lastActivityTime = System.currentTimeMillis();
		// Clean up
		m_connectionManager.stopMonitoringItem(this);

		m_hasTimedOut = true;
		m_timeoutCause = timeoutCause;

		// With a stream attached, the connection manager times out the message; without one, no
		// data ever arrived, so the wrapper marks itself closed and wakes the reader in
		// sendRequest.
		if (null != m_inputStream) {
			m_connectionManager.timeoutStream(m_message, timeoutCause);
		} else {
			synchronized (this) {
				m_isClosed = true;
				this.notify(); // NOPMD //this should wake up any waiting
							   // threads
			}
		}
	}

	final boolean isEndOfStream() {
		return m_isTerminated;
	}

	final synchronized boolean isClosed() {
		return m_isClosed;
	}

	private final void clearInputStream() {

	    assert m_inputStream != null : "ManagedInputStream::clearInputStream(): m_inputStream is null.";
	    
		// Reads and discards chunks until -1; on an object stream one more object is consumed and
		// taken as the terminator without a type check, and all errors are ignored.
		if (null == m_buffer) {
			m_buffer = new byte[MAX_BUFFER_SIZE];
		}
		try {
			// Drain the remaining data
			while (m_inputStream.read(m_buffer, 0, MAX_BUFFER_SIZE) != -1) { // NOPMD
			}
			if (m_hasObjectStream) {
				try {
					((ObjectInputStream) m_inputStream).readObject();
					m_isTerminated = true;
				} catch (Exception exception) {
					// ignored
				}
			}
		} catch (IOException ioException) { // NOPMD
			// ignore
		}
	}

	private final boolean hasTimeoutOccurred() {
		return m_hasTimedOut;
	}

	private void checkStream() throws IOException {
		// Closed is checked first, so a timeout that found no stream reports the closed message,
		// not the timeout cause.
		if (isClosed()) { // underlying stream is closed
			throw new IOException(CLOSED_MESSAGE);
		}
		if (hasTimeoutOccurred()) { // underlying stream timed out
			throw new IOException(
					ConnectionManager.getTimeoutCause(m_timeoutCause));
		}
	}

	/**
	 * Get the number of bytes read from this stream so far.
	 **/

	public long getBytesRead() {
		return m_bytesRead;
	}

	/**
	 * Get the average number of ms/byte read since reading started
	 **/

	public long getReadRate() {
		long rate;
		if (m_bytesRead == 0) {
			rate = 0;
		} else {
			// Integer milliseconds per byte: 2000 ms over 500 bytes gives 4, while 300 ms over 500
			// bytes gives 0.
			rate = (m_lastReadTime - m_readStart) / m_bytesRead;
		}
		return rate;
	}

	public long getTimeoutTime() {
		long timeout;
		// A disabled timeout (-1) is never due, like Long.MAX_VALUE.
		if (READ_TIMEOUT_LENGTH == Long.MAX_VALUE || READ_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH) {
			timeout = Long.MAX_VALUE;
		} else {
			if (m_lastActivityTime == 0) {
				// A zero activity time counts as now, so the deadline starts from this call.
				m_lastActivityTime = System.currentTimeMillis();
			}
			// Last activity at 1,000,000 ms with a 300000 ms limit gives a deadline of 1,300,000.
			timeout = m_lastActivityTime + READ_TIMEOUT_LENGTH;
		}
		return timeout;
	}

	public boolean hasExpired() {
		boolean timedout = false;
		// Expiry is strictly after the limit: with a 300000 ms limit and last activity at
		// 1,000,000, it expires only once the clock passes 1,300,000.
		if ((READ_TIMEOUT_LENGTH != NO_TIMEOUT_LENGTH)
				&& (System.currentTimeMillis() - m_lastActivityTime) > READ_TIMEOUT_LENGTH) {
			timedout = true;
		}
		return timedout;
	}

	void setInputStream(InputStream inputStream, boolean isObjectStream) {

		// Locking on this means the stream can only be set while sendRequest is inside wait, not
		// between its null check and wait, so this notify is not lost.
		synchronized (this) {
			if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
				LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager
						.getConnectionLogListener());
				String xml_message = new StringBuffer()
						.append("Physical stream set on ").append(this).append(
								" for message: id=").append(m_message.getId())
						.toString();
				event.set("message", xml_message);
				ConnectionManager.logConnectionEvent(event);
			}
			m_inputStream = inputStream;
			m_hasObjectStream = isObjectStream;
            m_hasReadStarted = true;
			// Keeps the first start time if the stream is set more than once.
			if (m_readStart == 0) {
				m_readStart = System.currentTimeMillis();
			}
			try {
				this.notify(); // NOPMD
			} catch (IllegalMonitorStateException IMSE) {
			    // ignore
			}
		}
	}

	final void notifyWriteFailed() {
		synchronized (this) {
			// Leaves no stream, so the reader woken in sendRequest gets a NoResponseException.
			m_inputStream = null;
			m_hasObjectStream = false;
			this.notify();  // NOPMD
		}
	}

	public void setPendingMessage(Message message) {
	    // Must run before reading or closing; close uses the operation type and mode to decide
	    // whether to drain.
	    m_operationType = message.getOperation();
	    m_message = message;
		if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager
					.getConnectionLogListener());
			String xml_message = new StringBuffer().append(
			"Virtual stream created for message: id=").append(
					m_message.getId()).toString();

			event.set("message", xml_message);
			ConnectionManager.logConnectionEvent(event);
		}
	}

	public static void setTimeoutLength(long timeout) {

		// Zero or a negative value disables the read timeout.
		if (timeout <= 0) {
			READ_TIMEOUT_LENGTH = NO_TIMEOUT_LENGTH;
		} else {
			READ_TIMEOUT_LENGTH = timeout;
		}
	}

	private final void sendMessage() throws IOException {
        // A single wait: whether woken or timed out, the message is then marked pending and sent.
        synchronized (m_message) {
            if (m_message.isPending()) {
                try {
                    // A disabled timeout (-1) means waiting without limit
                    m_message.wait(READ_TIMEOUT_LENGTH < 0 ? 0 : READ_TIMEOUT_LENGTH);
                } catch (InterruptedException ie) { // NOPMD
                    throw new InterruptedIOException(
                            "Interrupted while sending message");
                }
            }
            m_message.setPending(true);
        }
        
        // Perform synchronous send
        m_connectionManager.sendSyncMessage(m_message);
    }
    
    private final void sendRequest() throws IOException {
        try {

            // The monitor is held across the send so a stream supplied by another thread cannot be
            // set until wait releases it.
            synchronized (this) {
                sendMessage();
                m_readStart = System.currentTimeMillis();

                // The null check comes first because the stream may already be attached during
                // sendMessage, in which case no wait is needed.
                if (null == m_inputStream && !m_isClosed) {
                    try {
                        // wait until data is sent from the server
                        // or a communications failure occurs
                        this.wait(); // NOPMD
                    } catch (InterruptedException ie) { // NOPMD
                        // Should never be interrupted
                        throw new TLIOException(
                                new StreamUnavailableException());
                    }
                }
                // A recorded send failure takes precedence over a missing stream.
                if (m_sendMessageFailure != null) {
                    throw new TLIOException(m_sendMessageFailure);
                } else if (m_inputStream == null) {
                    throw new TLIOException(new NoResponseException());
                }
            }
        } catch (IOException ioe) { // NOPMD
            if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(ConnectionManager
                        .getConnectionLogListener());
                event.set("exception", ioe);
                ConnectionManager.logConnectionEvent(event);
            }
            // Any IOException during send or wait closes the wrapper and is rethrown as a lost
            // connection.
            close();
            throw new TLIOException(new LostConnectionException(ioe));
        }
    }

}
