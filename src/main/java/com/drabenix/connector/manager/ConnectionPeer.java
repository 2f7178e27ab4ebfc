package com.drabenix.connector.manager;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.pool.ServerAtCapacityException;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The ConnectionPeer class manages all connections to a single endpoint.
 * Connection pooling and cleanup of idle connections is also managed here.
 */
public final class ConnectionPeer implements Timeoutable {
	/**
	 * Resolved once when the class loads; every peer shares this manager.
	 */
	private static final ConnectionManager m_connectionManager = ConnectionManager
			.getConnectionManager();

	private PeerAddress m_remotePeerAddress;

	private Processor m_readTaskProcessor;

	private Processor m_writeTaskProcessor;

	private boolean m_isInitialized;

	// This holds references to ALL inbound connections
	private final List m_readers;

	// All writers in the pool
	private WriterPool m_writers;

	// Mutex controlling access to rollover and creation of new writers
	private final Object m_writerWait = new Object();

	// Mutex controlling access to instantiation or rollover of readers
	private final Object m_readerWait = new Object();

	// Count of readers for this peer.
	private int m_readerCount;

	// Local peer address for this peer
	private PeerAddress m_localPeerAddress;

	// Listener object to establish
	// incoming connections.
	private final SocketListener m_listener;

	// Host name for outbound peers
	private String m_remoteHost;

	// Port # for outbound peers
	private int m_remotePort;

	// Port # for inbound connections.
	private int m_localPort;

	// Map of properties
	private final Properties m_connectionProperties;

	// Time in milliseconds at which this peer expires
	private long m_timeoutTime;

	// Maximum # of connections per peer pair.
	private int m_maxConnections;

	// Minimum # of connections per peer pair.
	private int m_minConnections;

	// Maximum idle time
	private long m_maxConnectionIdleTime;

	/**
	 * Only reset() assigns this; once it is set, isValid() returns false.
	 */
	private boolean m_isInReset = false;

    /**
     *  Counter used to name the processors and pools
     */
    private static int m_readerPoolCount = 0;

	/**
	 * Log listener for connection events.
	 */
	private static final LogListener m_connectionLog = ConnectionManager
			.getConnectionLogListener();

	/**
	 * The context reads the peer's fields on every call, so processors configured with it see
	 * later changes made by updateConfiguration.
	 */
	final ConnectionPeerContext m_context;

	// Processor configuration backed by this peer's settings
    final class ConnectionPeerContext implements ProcessorContext {
		public void logInfo(Object a_sourceObject, String a_message) {
		}

		public void logException(Exception exception, String message) {
		}

		public int getMaximumPoolSize() {
			// Allows five threads per connection, e.g. maxCapacity 10 gives a pool of up to 50.
			return m_maxConnections * 5;
		}

		public int getMinimumPoolSize() {
			return m_minConnections;
		}

		public long getMaximumIdleTime() {
			return m_maxConnectionIdleTime;
		}

		public boolean isDaemon() {
			return false;
		}
	}

	/**
	 * Called only from ConnectionManager for the construction of the peers
	 * which correspond to peer entries in the ".properties" files.
	 */
	ConnectionPeer(Properties props) throws IOException {
		m_connectionProperties = props;
		int port;
		try {
			// Get the minimum # of connections for this peer, then determine
			// whether it is within the range of the current settings.
			m_minConnections = Integer.parseInt(props.getProperty(
					"minCapacity").trim());
			// Clamp an oversized minimum to DEFAULT_MAX_CONNECTIONS before the maximum is compared
			// against it.
			if (m_minConnections > ConnectionManager.DEFAULT_MAX_CONNECTIONS) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.WARN)) {
					LogEvent event = LogEvent.WARN.newFor(m_connectionLog);
					event
							.set("message",
									"Minimum connection value too high, resetting to 50");
					ConnectionManager.logConnectionEvent(event);
				}
				m_minConnections = ConnectionManager.DEFAULT_MAX_CONNECTIONS;
			}
		} catch (Exception e) {
			// A missing key (trim on null) or a non-numeric value lands here and takes the
			// default.
			m_minConnections = ConnectionManager.DEFAULT_MIN_CONNECTIONS;
		}
		try {
			// Get the maximum # of connections for this peer; it may not be
			// lower than the minimum.
			m_maxConnections = Integer.parseInt(props.getProperty(
					"maxCapacity").trim());
			// The minimum is parsed first, so this keeps min <= max, e.g. min 8 and max 5 gives
			// max 8.
			if (m_maxConnections < m_minConnections) {
				m_maxConnections = m_minConnections;
			}
		} catch (Exception e) {
			m_maxConnections = ConnectionManager.DEFAULT_MAX_CONNECTIONS;
		}
		try {
			// Get the max time in milliseconds that a connection can remain
			// idle.
			m_maxConnectionIdleTime = Integer.parseInt(props.getProperty(
					"maxIdleTime").trim());
		} catch (Exception e) {
			m_maxConnectionIdleTime = ConnectionManager.DEFAULT_MAX_CONNECTION_IDLE_TIME;
		}

		m_context = new ConnectionPeerContext();

		// Get the listen port for this peer. If the port
		// value is negative, do not get a socket
		port = Integer.parseInt(props.getProperty("port")
				.trim());
		if (port >= 0) {
			try {
				if (ConnectionManager.isLoggingEnabled(LogEvent.INFO)) {
					LogEvent event = LogEvent.INFO.newFor(m_connectionLog);
					event.set("message",
							"Attempting to obtain socket for port: " + port);
					ConnectionManager.logConnectionEvent(event);
				}

				// Get the socket listener for the configured port.
				m_listener = SocketListener.getSocketListener(props);

				if (ConnectionManager.isLoggingEnabled(LogEvent.INFO)) {
					LogEvent event = LogEvent.INFO.newFor(m_connectionLog);
					event.set("message",
							"Successfully obtained socket for port: " + port);
					ConnectionManager.logConnectionEvent(event);
				}
			} catch (IOException ioe) {
				LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
				event.set("exception", ioe);
				event.set("message",
						"Unable to obtain socket for port: " + port);
				ConnectionManager.logConnectionEvent(event);

				throw ioe;
			}
                        
                        // Static counter shared by reader, writer and pool names, so each gets its
                        // own numeric suffix.
                        m_readTaskProcessor = ProcessorFactory.getProcessorFactory ().createProcessor ("Reader"+ m_readerPoolCount++, m_context);
		} else {
			m_listener = null;
		}
		m_readers = new ArrayList();
	}

	public final void init(PeerAddress remotePeerAddress,
                         PeerAddress localPeerAddress,
                         Properties props) {
		// Only property extraction and processor setup are guarded; the writer pool block below
		// runs on every call.
		if (!m_isInitialized) {

			if (props != null) {
				// Unlike the constructor, this neither clamps min or max nor falls back to
				// defaults; non-numeric values throw IllegalArgumentException.
				extractProperties(props);
			}

			// A second context instance; it reads the same fields as m_context, so both report the
			// same limits.
			ConnectionPeerContext context = new ConnectionPeerContext();

			m_remotePeerAddress = remotePeerAddress;
			m_localPeerAddress = localPeerAddress;
			m_remoteHost = m_remotePeerAddress.getRemoteHost();
			// Remote and listen ports must be numeric strings, or NumberFormatException escapes
			// init.
			m_remotePort = Integer.parseInt(m_remotePeerAddress.getRemotePort());
			m_localPort = Integer.parseInt(m_remotePeerAddress.getListenPort());

			// Covers a peer built with a negative port or one whose processor reset() cleared;
			// this needs a port above 0, while the constructor accepts 0.
			if (m_readTaskProcessor == null && m_localPort > 0) {
                                m_readTaskProcessor = ProcessorFactory.getProcessorFactory ().createProcessor ( "Reader"+ m_readerPoolCount++, context);
			}

			// set up a write task processor even if we don't need it yet.
			if (m_writeTaskProcessor == null) {
				// A negative remote port means no writer processor, and sendMessage then drops
				// messages.
				if (m_remotePort >= 0) {
                                    m_writeTaskProcessor = ProcessorFactory.getProcessorFactory ().createProcessor ("Writer"+ m_readerPoolCount++, context);
				}
			} // If the port has been set less than zero
			else if (m_remotePort < 0) {
				m_writeTaskProcessor.close();
				m_writeTaskProcessor = null;
			}
		}

		synchronized (m_writerWait) {

			// Create the writer pool instance, if necessary
			if (m_writers == null) {
				if (m_remotePort >= 0) {
					try {
						m_writers = (WriterPool) PoolFactory
								.getInstance()
								.createPool(
										"Writers" + m_readerPoolCount++,
										WriterPool.class.getName());
					} catch (PoolException pe) {
						// On failure m_writers stays null and initWriterPool skips the pool
						// settings.
						if (ConnectionManager
								.isLoggingEnabled(LogEvent.ERROR)) {
							LogEvent event = LogEvent.ERROR
									.newFor(m_connectionLog);
							event.set("exception", pe);
							ConnectionManager.logConnectionEvent(event);
						}
					}
				}
			} else {
				// Clears the idle flag stopReading may have set on an existing pool.
				m_writers.setIdleFlag(false);
			}
			// The manager is notified before the pool is configured and before m_isInitialized is
			// set.
			m_connectionManager.notifyPeerInitializationComplete(this);

			// Runs while m_writerWait is held; its own synchronized block re-enters the same
			// monitor.
			initWriterPool();

			// Mark the peer as initialized
			m_isInitialized = true;
		}
	}

    protected final void initWriterPool() {
		//
		// synchronize on the writer wait mutex so that the rollover process
		// cannot
		// overtake the initialization process.
		//
        if (m_writers != null) {
			synchronized (m_writerWait) {
				m_writers.setConnectionInfo(m_remoteHost, m_remotePort,
						m_localPort, this);

				// Apply the configured capacity limits and idle time
				m_writers.setMinimumCapacity(m_minConnections);
				m_writers.setMaximumCapacity(m_maxConnections);
				m_writers.setMaximumContentIdleTime(m_maxConnectionIdleTime);
			}
		}
        
		// If the required port has been obtained start listening for
		// connections
		if (m_listener != null) {
			// Starts accepting connections only after the writer pool has its connection info and
			// limits.
			m_listener.executePending(m_localPeerAddress, this);
		}
	}
    
	/**
	 * Gets the current writer from the writer pool.
	 * 
	 * @return Connection object representing a connection to a remote peer,
	 *         or null if the writer could not be obtained.
	 * @throws TLIOException
	 */
	public final Connection getWriter(String messageId) throws TLIOException {

		try {
			// Capacity errors are wrapped; other TLIOExceptions pass through unchanged.
			return m_writers.getWriter(messageId);
		} catch (ServerAtCapacityException sace) {
			throw new TLIOException(sace);
		} catch (TLIOException tlioe) {
			// Drop the minimum capacity to zero, ignoring any failure.
			try {
				// The minimum stays 0 until initWriterPool or updateConfiguration sets it again.
				m_writers.setMinimumCapacity(0);
			} catch (Exception e) {
			}

			throw tlioe;
		} catch (Exception pe) {
			if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
				event.set("exception", pe);
				ConnectionManager.logConnectionEvent(event);
			}
		}

		// Reached only after an exception other than TLIOException was logged; callers must handle
		// null.
		return null;
	}

	public final PeerAddress getRemotePeerAddress() {
		return m_remotePeerAddress;
	}
    
        	/**
	 * API Method used by applications to send messages. The message is
	 * handed to the write task processor, if there is one.
	 * 
	 * @param message
	 *            Message to be sent.
	 */
	public final void sendMessage(Message message) throws TLIOException {
		// Without a writer processor (negative remote port, or after reset) the message is dropped
		// with no error.
		if (m_writeTaskProcessor != null) {
			WriteTask task = new WriteTask(message, this);
			m_writeTaskProcessor.execute(task);
		}
	}

	/**
	 * Signals a connection is now available for use. Writer connections are
	 * returned to the writer pool.
	 * 
	 * @param type
	 *            The connection type.
	 * @param conn
	 *            Connection instance to make available.
	 */
	protected void makeConnectionAvailable(short type, Connection conn) {
		// Type 2 is a writer; every other type is ignored here.
		if (type == 2) {
			// Reset the connection's reference count before returning
			// it to the pool
			conn.resetRefCount();
			try {
				m_writers.releaseWriter(conn);
			} catch (PoolException pe) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
					LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
					event.set("exception", pe);
					ConnectionManager.logConnectionEvent(event);
				}
			}
		}
	}

	/**
	 * Releases a connection that was used for reading or writing. Writers are
	 * returned to the writer pool, readers are removed from the reader list.
	 */
	protected void releaseConnection(Connection connection) {
		// If the connection is null move on.
		if (connection != null) {
			// First check to see if the connection is a writer
			if (connection.getType() == 2) {
				try {
					m_writers.releaseWriter(connection);
				} catch (PoolException pe) {
					if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
						LogEvent event = LogEvent.ERROR
								.newFor(m_connectionLog);
						event.set("exception", pe);
						ConnectionManager.logConnectionEvent(event);
					}
				}
			} else if (connection.getType() == 1) {
				// Type 1 is a reader; the list is shared with startReading and reset, hence
				// m_readerWait.
				synchronized (m_readerWait) {
					boolean removedObject = m_readers.remove(connection);
					// Checked only when assertions are enabled; otherwise a reader that was not in
					// the list is ignored.
					assert removedObject : "Error: did not remove the connection as expected.";
				}
			}
		}
	}

	public boolean isValid() {
		synchronized (m_writerWait) {
			return !m_isInReset;
		}
	}

	protected final void shutdown() {
		try {
			// Any Throwable, including one from a null listener or pool, is ignored so reset()
			// always runs.
			m_listener.stopListening();
		} catch (Throwable t) {
		}
		// Close the writer pool and its writers
		try {
			m_writers.close();
		} catch (Throwable t) {
		}
		reset();
	}

	protected final void reset() {
		m_isInReset = true;
		m_remoteHost = null;
		m_remotePort = -1;
		m_localPort = -1;
		if (m_listener != null) {
			m_listener.decrementRefCount();
		}
		// Sockets are closed before the list is cleared, under the same lock startReading and
		// releaseConnection use.
		synchronized (m_readerWait) {
			Iterator iterator = m_readers.iterator();
			closeConnections(iterator);
			m_readers.clear();
		}

		// Lets the next init() reread properties and rebuild the processors.
		m_isInitialized = false;
		m_readerCount = 0;

		// The manager is notified while m_remotePeerAddress still holds the real address.
		if (null != m_remotePeerAddress) {
			m_connectionManager.notifyPeerResetComplete(this);
			// The placeholder keeps only the listen port; init() replaces it.
			m_remotePeerAddress = new PeerAddress("0", "0", m_remotePeerAddress
					.getListenPort());
		}
		// Processors are nulled in finally even if close fails, so init() creates new ones.
		try {
			if (m_writeTaskProcessor != null)
				m_writeTaskProcessor.close();
		} catch (Throwable t) {
		} finally {
			m_writeTaskProcessor = null;
		}

		try {
			if (m_readTaskProcessor != null)
				m_readTaskProcessor.close();
		} catch (Throwable t) {
		} finally {
			m_readTaskProcessor = null;
		}

		try {
			if (m_writers != null) {
				m_writers.close();
				m_writers = null;
			}
		} catch (PoolException pe) {
			if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
				event.set("exception", pe);
				ConnectionManager.logConnectionEvent(event);
			}
		}
	}

    final boolean canCreateThread() {
                // Requires a read task processor; reset() clears it until init() creates another.
                return !m_readTaskProcessor.isAtMaxCapacity();
    }

    protected final Properties getProperties() {
		return m_connectionProperties;
	}

	/**
	 * Increments the reader count.
	 */
	protected final void bumpReaderCount() {
		m_readerCount++;
	}

	final void startReading(Connection conn, ReadTask task) {

		synchronized (m_readerWait) {
			// run the read task.
			try {
				boolean addedObject = m_readers.add(conn);
				assert addedObject : "Error: did not add the connection as expected.";
                            m_readTaskProcessor.execute(task);
				// If this is the first connection on the reader
				// then the peer must be removed from the monitor
				// so it will not timeout while waiting for connections
				if (m_readerCount == 1) {
					m_connectionManager.getTimeoutMonitor().stopMonitoring(this);
				}
			} catch (Exception e) {
				m_readers.remove(conn);
				conn.closeSocket();
			}
		}
	}

    protected final void stopReading() {

            synchronized (m_writerWait) {
                // Decrement the reader count; once no readers remain on
		// a server, the peer is reset.
                    m_readerCount--;

                    // Only a server resets at zero readers; a client peer keeps its state.
                    if (m_readerCount == 0) {
                        if (ConnectionManager.isServer()) {
							// Set the cleanup time to 30 minutes from now
							m_timeoutTime = System.currentTimeMillis() + DEFAULT_TIMEOUT_LENGTH;
							reset();
							// Mark the writer pool as idle
							if (m_writers != null)
								m_writers.setIdleFlag(true);
						}
					}
            }
	}

	protected final PeerAddress getLocalPeerAddress() {
		return m_localPeerAddress;
	}

	protected final int getListenerRefCount() {
		if (m_listener != null) {
			return m_listener.getReferenceCount();
		}
		return 0;
	}

	protected final void timeoutStream(String messageId, int timeoutCause) {
		if (m_writers != null) {
			try {
				m_writers.expireContent(messageId);
			} catch (PoolException pe) {
				if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
					LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
					event.set("exception", pe);
					ConnectionManager.logConnectionEvent(event);
				}
			}
		}
	}

	public final boolean hasExpired() {
		// m_timeoutTime starts at 0, so a peer never given a cleanup time reports expired at once.
		return System.currentTimeMillis() > m_timeoutTime;
	}

	public final void timeout(int timeoutCause) {
		// The cause is ignored; every timeout does a full reset.
		reset();
	}

	public final long getTimeoutTime() {
		return m_timeoutTime;
	}

	/**
	 * Extracts the properties from the given properties object.
	 * 
	 * @param props
	 *            Properties object containing the connection properties.
	 */
	private final void extractProperties(Properties props) {
		// Extract the maxIdleTime. This must be a long, otherwise an
		// IllegalArgumentException is thrown.
		String maxIdleTime = props.getProperty("maxIdleTime");
		if (maxIdleTime != null) {
			try {
				// No trim here, unlike the constructor, so " 100" is rejected; a missing key keeps
				// the current value.
				m_maxConnectionIdleTime = Long.parseLong(maxIdleTime);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("maxIdleTime must be a long");
			}
		}

		// Extract the minConnections. This must be an integer, otherwise an
		// IllegalArgumentException is thrown.
		String minConnections = props.getProperty("minCapacity");
		if (minConnections != null) {
			try {
				m_minConnections = Integer.parseInt(minConnections);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("minConnections must be an integer");
			}
		}

		// Extract the maxConnections. This must be an integer, otherwise an
		// IllegalArgumentException is thrown.
		String maxConnections = props.getProperty("maxCapacity");
		if (maxConnections != null) {
			try {
				m_maxConnections = Integer.parseInt(maxConnections);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("maxConnections must be an integer");
			}
		}
	}

	final long getMaxConnectionIdleTime() {
		return m_maxConnectionIdleTime;
	}

	final void updateConfiguration(int minimum, int maximum, long maxWaitTime,
			long maxIdleTime) {
		// Validate the value for minimum. If it is not below the default
		// maximum, it is reset to the default maximum.

		if (minimum < ConnectionManager.DEFAULT_MAX_CONNECTIONS) {
			m_minConnections = minimum;
		} else {
			if (ConnectionManager.isLoggingEnabled(LogEvent.WARN)) {
				LogEvent event = LogEvent.WARN.newFor(m_connectionLog);
				event
						.set("message",
								"Minimum connection value too high, resetting to 50");
				ConnectionManager.logConnectionEvent(event);
			}
			m_minConnections = ConnectionManager.DEFAULT_MAX_CONNECTIONS;
		}
		// Adjusted values are written back so getProperties() reflects what is in effect.
		m_connectionProperties.setProperty("minCapacity",
				String.valueOf(m_minConnections));

		// Validate the value for maximum. If it is less than minimum,
		// we set the value equal to minimum,
		if (maximum < m_minConnections) {
			m_maxConnections = m_minConnections;
		} else {
			m_maxConnections = maximum;
		}
		m_connectionProperties.setProperty("maxCapacity",
				String.valueOf(m_maxConnections));

		// Set the maximum idle time
		m_maxConnectionIdleTime = maxIdleTime;
		m_connectionProperties.setProperty(
				"maxIdleTime",
				String.valueOf(m_maxConnectionIdleTime));

		// If there is a writer pool, give it the updated configuration
		// information.
		if (m_writers != null) {
			m_writers.setMinimumCapacity(m_minConnections);
			m_writers.setMaximumCapacity(m_maxConnections);
		}

                // Update the Processors
		if (m_writeTaskProcessor != null) {
                    // Processors reread limits from m_context, e.g. a maximum of 4 now allows 20
                    // threads.
                    m_writeTaskProcessor.configure(m_context);
		}
                
		if (m_readTaskProcessor != null) {
                    m_readTaskProcessor.configure(m_context);
		}
            
	}

	/**
	 * Caller must hold m_readerWait; entries are not removed here.
	 */
	private final void closeConnections(Iterator iterator) {
		while (iterator.hasNext()) {
			Connection conn = (Connection) iterator.next();
			conn.closeSocket();
		}
	}

	/**
	 * Gets the minimum number of connections for this peer.
	 * 
	 * @return the minimum number of connections.
	 */
	final int getMinimumConnections() {
		return m_minConnections;
	}

	/**
	 * Gets the maximum number of connections for this peer.
	 * 
	 * @return the maximum number of connections.
	 */
	final int getMaximumConnections() {
		return m_maxConnections;
	}
}
