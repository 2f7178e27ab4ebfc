package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.UnknownClientException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.io.RollingFilePrintWriter;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.security.AuthenticationHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Socket level connection manager. It sets up and tears down connection
 * peers, either from the configuration properties looked up under
 * "ConnectionManager.Server" or as a client connecting to a remote host,
 * and provides the messages and streams used to exchange data with
 * those peers.
 *
 *@see ManagedInputStream
 *@see ManagedOutputStream
 *@see Message 
 *@see DownloadManager
 */
public final class ConnectionManager
{
	/**
	 *Singleton ConnectionManager object.
	 */
	private static final ConnectionManager CONNECTION_MANAGER = new
	ConnectionManager();
	/**
	 * Message handler interface
	 */
	private MessageHandler m_messageHandler;
	/**
	 * Authentication handled object
	 */
	private AuthenticationHandler m_authenticationHandler;
	/**
	 * Initialization context listener.
	 */
	private static ObjectChangeListener  contextListener;
	/**
	 * Hash table containing references to connection peers.
	 */
	private final Hashtable m_connectionPeers;
	/**
	 * Connection Timeout Monitor object.
	 */
	private final ConnectionTimeoutMonitor m_timeoutMonitor;
	/**
	 * Set of Peer addresses managed.
	 */
	private final Set m_peerAddresses;
	/**
	 * Counter used to create message ids.
	 */
	private int m_messageIdCounter;
	/**
	 * Download manager object that handles downloading data from
	 * a remote host.
	 */
	private final DownloadManager DOWNLOAD_MANAGER;
	/**
	 * Time Out Monitor thread assigned to this connection manager.
	 */
	private final Thread m_timeoutMonitorThread;
	/**
	 * Instance id of the primary configuration properties.
	 */
	private static final String PRIMARY_KEY = "Primary";
	/**
	 * Key value identifying a server configuration.
	 */
	public static final String SERVER_KEY = "Server";
	/**
	 *Root id of the name under which the configuration is looked up.
	 */
	private static final String CONFIG_PROPERTIES_ROOT_ID  = "ConnectionManager";
	/**
	 *Configurable id of the name under which the configuration is looked up.
	 */
	private static final String CONFIG_PROPERTIES_CONFIGURABLE_ID = 
	"Server";
	/**
	 * Name under which the list of connection configurations is looked up.
	 */
	private static final String CONFIG_PROPERTIES_BY_CONFIGURABLE_ID = 
	CONFIG_PROPERTIES_ROOT_ID + '.' + CONFIG_PROPERTIES_CONFIGURABLE_ID;
	/**
	 * Special listen port value indicating that a client does not listen
	 * on a local port.
	 */
	public static final int NO_CLIENT_LISTEN_PORT = -1;
	/**
	 * Timeout parameter name.
	 */
	public static final String TIMEOUT_KEY = "connectionTimeout";
	/**
	 * Maximum size  for a data fragment sent over the socket by a peer.
	 *
	 */
	public static final String MAX_CONCRETE_KEY = "maximumConcreteDataLength";
	/**
	 * Remote connection peer port number key.
	 */
	public static final String REMOTE_PORT_KEY = "remotePort";
	/**
	 * Remote connection peer host name key.
	 */
	public static final String REMOTE_HOST_KEY = "remoteHost";
	/**
	 * Connection Listen port number key.
	 */
	public static final String LOCAL_PORT_KEY  = "port";
	/**
	 * Minimum number of connections to keep in the pool of connections.
	 */
	public static final String MIN_CAPACITY_KEY = "minCapacity";
	/**
	 * Maximum number of connection to keep in the pool of connections.
	 */
	public static final String MAX_CAPACITY_KEY = "maxCapacity";
	/**
	 * Maximum time a connection can set unused before being cleaned up.
	 */
	public static final String MAX_IDLE_TIME_KEY = "maxIdleTime";
	/**
	 *Default minimum number of connections to keep in the pool.
	 */
	public static final int DEFAULT_MIN_CONNECTIONS = 5;
	/**
	 *Default maximum number of connections to keep in the pool.
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = 250;
	/**
	 *Maximum time a connection may be kept alive before being
	 *closed if it is not being used.
	 */
	public static final long DEFAULT_MAX_CONNECTION_IDLE_TIME = 60000; 

	/**
	 * Message flag indicating the pending shutdown of a process.
	 */
	public static final Integer SHUTDOWN_MESSAGE_INDICATOR = 
	new Integer(-1);

	/**
	 * This is a reserved {@link PeerAddress PeerAddress} target used
	 * internally for the sole purpose of shutting down a process. When
	 * a shutdown is executed a Message with this target is created and
	 * all peers are shut down.
	 */
	public static final PeerAddress SHUTDOWN_MESSAGE_TARGET = 
	new PeerAddress("0", "0", "0");
	/** 
	 * Generic local peer address used as the target of messages
	 * delivered locally.
	 */
	public static final PeerAddress LOCAL_PEER_ADDRESS = 
	new PeerAddress("-1", "local", "-1");
	/**
	 * Timeout flag indicating the normal time out of some structure
	 * that is monitored by the Connection Timeout Monitor.
	 */
	protected static final int TIMEOUT_STANDARD = 0;
	/**
	 * Timeout flag indicating the abnormal termination of a monitored
	 * objection.
	 */
	public static final int TIMEOUT_IOEXCEPTION = 1;
	/**
	 * Timeout flag indicating the abort of a monitored object.
	 */
	public static final int TIMEOUT_ABORT = 2;
	/**
	 * Timeout flag indicating the premature close of a monitored
	 * object.
	 */
	public static final int TIMEOUT_PREMATURE_CLOSE = 3;
	/**
	 * Verbose output message used for logging a monitored stream event.
	 */
	private static final String TIMEOUT_IOEXCEPTION_MESSAGE = "An IO Error occurred while transmitting the data";
	/**
	 * Verbose output message used for logging a monitored stream event.
	 */
	private static final String TIMEOUT_ABORT_MESSAGE  ="The operation was explicitly aborted";
	/**
	 * Verbose output message used for logging a monitored stream event.
	 */
	private static final String TIMEOUT_STANDARD_MESSAGE="The operation did not complete within the allowed amount of time";
	/**
	 * Verbose output message used for logging a monitored stream event.
	 */
	private static final String TIMEOUT_PREMATURE_CLOSE_MESSAGE  = "There was unread data left on the stream when close was called";
	/**
	 * Whether this process has a server configuration.
	 */
	private static boolean IS_SERVER = false;
	/**
	 * Buffer size used when copying the data of an authentication
	 * request from its stream.
	 */
	public static final int BLOCK_SIZE = 512;
	/**
	 * Time to wait in between retry attempts for a failed
	 * connection.
	 */
	private static final long RETRY_DELAY = 5000;
	/**
	 * Number of times an incomplete handshake is retried.
	 */
	private static final short MAX_RETRIES = 5;

	/**
	 * Name of the default client log.
	 */
	private static final String CLIENT_LOG_NAME = "connection.log";
	/**
	 * System property key controlling debugging output for this package.
	 */
	private static final String DEBUG_KEY = "debug.connections";
	/**
	 * Output debugging turned off.
	 */
	private static final String DEBUG_OFF = "OFF";
	/**
	 * Map holding references to stream terminator objects for various
	 * stream elements.
	 */
	private static final Map m_streamTerminators = new HashMap();
	private static String DEBUG_LEVEL = System.getProperty(DEBUG_KEY, DEBUG_OFF).toUpperCase();
	private static boolean m_initialized = false;
	private static String m_lastBoundListenPort;
	private static LogListener  m_connectionLog;
	static 
	{
		// Without a configured connection log, debugging output goes to a local log file.
		try
		{
			m_connectionLog = LogManager.getInstance().getLog("ConnectionLog");
			DEBUG_LEVEL = m_connectionLog.getPriority();
		}
		catch (Exception e)
		{
			if (!DEBUG_LEVEL.equalsIgnoreCase(DEBUG_OFF))
			{
				System.out.println("Connection debug level set to " + DEBUG_LEVEL);
				try
				{
					final File logsDir = new File("logs");

					final File log = ((logsDir.exists()) && (logsDir.isDirectory())) ? 
					new File(logsDir, CLIENT_LOG_NAME) : new File(CLIENT_LOG_NAME);

					final PrintWriter logWriter = new RollingFilePrintWriter(log, true);

					ManagerContext.initManagerContext(logWriter, DEBUG_LEVEL);
					m_connectionLog = ManagerContext.m_logListener;
					System.out.println("Connection log path = " + log.getAbsolutePath());
				}
				catch (IOException IOE)
				{
				}
			}
		}
	}
	/**
	 *Number to start generated bound listen port ids at.
	 */
	private static final int ID_START_VALUE = 1025;
	/**
	 *Object used for synchronization of this ConnectionManager.
	 */
	private static final Object MUTEX = new Object();
	private static int m_id = ID_START_VALUE;
	private int m_port;

	private static final String UNLIMITED = "UNLIMITED";
    /**
	 *Private constructor for this class. Sets up the download manager
	 *and starts the timeout monitor thread.
	 */
	private ConnectionManager()
	{
		contextListener = new ConnectionConfigurationListener();
		m_connectionPeers = new Hashtable();
		m_peerAddresses = Collections.synchronizedSet(new HashSet());
		DOWNLOAD_MANAGER = DownloadManager.getDownloadManager();
		//Download manager has to be instantiated first.
		Message.setRemote(true);
		Message.setRemoteDownloadManager(DOWNLOAD_MANAGER);
		Message.setRemoteConnectionManager(this);
		m_timeoutMonitor = new ConnectionTimeoutMonitor();
		m_timeoutMonitorThread = new Thread(m_timeoutMonitor);
		m_timeoutMonitorThread.setDaemon(true);
		m_timeoutMonitorThread.setName("ConnectionTimeoutMonitor");
		m_timeoutMonitorThread.start();
	}

    /**
	 * Configures the connection manager from the configuration looked up
	 * under "ConnectionManager.Server". Has no effect once it has
	 * succeeded.
	 *@throws Exception if the configuration cannot be looked up or
	 *applied.
	 */
	public static final void initConnectionManager() throws Exception
	{
		if (m_initialized == false)
		{
			m_initialized = true;
			final EventContext context = (EventContext) Home.getInitialContext();
			try
			{
				final List instances = (List) context.lookup(CONFIG_PROPERTIES_BY_CONFIGURABLE_ID);
				final Iterator i = instances.iterator();
				while (i.hasNext())
				{
					final ConfigurationProperties properties = (ConfigurationProperties) i.next();
                    CONNECTION_MANAGER.configure(properties);
					final String propertyID = properties.getCompositeId();
					context.addNamingListener(propertyID,
					EventContext.OBJECT_SCOPE, contextListener);
				}
			}
			catch (final Exception ne)
			{
				m_initialized = false;
				throw ne;
			}
		}
	}

	/**
	 * Returns the connection manager. It will fail if
	 * initConnectionManager has not been called first.
	 */
	public static final ConnectionManager getConnectionManager()
	{
		if (!m_initialized)
			throw new IllegalArgumentException("The connection manager has not been initialized.");
		return CONNECTION_MANAGER;
	}

    /**
	 * Returns a client initialized connection manager.
	 *@param listenPort the local port number to listen on.
	 *@param remoteConnectionPort the port number which this client
	 *object connects to.
	 *@param remoteHostName the host name of the process to connect
	 *to.
	 */
	public static final ConnectionManager getConnectionManager(
	final int listenPort, final int remoteConnectionPort,
	final String remoteHostName) throws IOException
	{
		return getConnectionManager(listenPort, remoteConnectionPort,
		remoteHostName, new PrintWriter(System.err));
	}

	public static final ConnectionManager 
	getConnectionManager(int remoteConnectionPort, String remoteHostName, PrintWriter logger)
	throws IOException
	{
		m_initialized = true;
		Properties props = new Properties();
		props.setProperty(LOCAL_PORT_KEY, Integer.toString(NO_CLIENT_LISTEN_PORT));
		props.setProperty(REMOTE_PORT_KEY, Integer.toString(remoteConnectionPort));
		props.setProperty(REMOTE_HOST_KEY, remoteHostName);
		CONNECTION_MANAGER.configureClient(props);
		return CONNECTION_MANAGER;
	}

	/**
	 * Returns a client initialized connection manager with the specified
	 * logger.
	 * @param listenPort the local port number to listen on for this
	 * connection. 
	 * @param remoteConnectionPort the port number on the remote server
	 * to connect to.
	 * @param remoteHostName the host name of the remote server to connect
	 * to.
	 */
	public static final ConnectionManager 
	getConnectionManager(int listenPort, int remoteConnectionPort, String remoteHostName, PrintWriter logger)
	throws IOException
	{
		m_initialized = true;
		Properties props = new Properties();
		props.setProperty(LOCAL_PORT_KEY, Integer.toString(listenPort));
		props.setProperty(REMOTE_PORT_KEY, Integer.toString(remoteConnectionPort));
		props.setProperty(REMOTE_HOST_KEY, remoteHostName);
		CONNECTION_MANAGER.configureClient(props);
		return CONNECTION_MANAGER;
	}

	/**
	 * Returns the currently assigned log listener for connections.
	 * @return LogListener object in use for this connectionManager.
	 */
	public static final LogListener getConnectionLogListener()
	{
        if (m_connectionLog != null)
            return m_connectionLog;
        return ManagerContext.m_logListener;
	}

	/**
	 * Allows connection level logging to be made to the current
	 * set dispatch queue for this ConnectionManager.
	 * @param event the event to log.
	 */
	public static final void logConnectionEvent(LogEvent event)
	{
		if (!DEBUG_LEVEL.equalsIgnoreCase(DEBUG_OFF))
		{
            if (m_connectionLog != null)
                m_connectionLog.log(event);
		    else
			    ManagerContext.log(event, event);
		}
	}

	/**
	 * Return true if the associated Connection Manager has the specified
	 * logging level.
	 * @param level LogEvent to check
	 * @return true if this level is being rendered to the dispatch queue
	 * of this ConnectionManager's LogListener.
	 */
	public static final boolean isLoggingEnabled(LogEvent level)
	{
        if (m_connectionLog != null)
            return m_connectionLog.isEnabledFor(level);
		return ManagerContext.isEnabledFor(level);
	}

	/**
	 * Sends a request message. In asynchronous mode the message is sent
	 * directly and null is returned; otherwise an {@link InputStream
	 * InputStream} is returned from which the response can be read. The
	 * caller must close the returned stream.
	 *
	 *@param mode the mode of the request (MODE_SYNCHRONOUS, MODE_ASYNCHRONOUS
	 *or MODE_BOUND of ManagerFacade).
	 *@param message the Message object contained the data being 
	 * transmitted to a remote connection peer.
	 *@see Message
	 *@return InputStream through which the client may read the response,
	 *or null in asynchronous mode.
	 */
	public final InputStream request(final short mode, final Message message)
	throws IllegalArgumentException, TLIOException
	{
		checkObjectForNull(message);
		message.setMode(mode);
		message.setOperation(Message.OPERATION_REQUEST);
		if (mode == ManagerFacade.MODE_ASYNCHRONOUS)
		{
			sendSyncMessage(message);
			return null;
		}
		else if (mode == ManagerFacade.MODE_SYNCHRONOUS
		|| mode == ManagerFacade.MODE_BOUND)
		{
			final ManagedInputStream mis = new ManagedInputStream();
			mis.setPendingMessage(message);
			DOWNLOAD_MANAGER.addResponseInputStream(message.getId(), mis);
			m_timeoutMonitor.startMonitoring(mis);
			return mis;
		}
		else
		{
			throw new IllegalArgumentException("Mode indicator not recognized: " + mode);
		}
	}

    /**
	 * Special request method used by clients to supply identification information.
	 * If the target is a managed peer address or the local peer address, the
	 * registered authentication handler authenticates the message object.
	 * Otherwise, on a client, the request is sent to the remote server and the
	 * returned data is handed back.
	 * @param message the message to send along to the receiving host
	 * ConnectionManager.
	 *@return byte[] data that is created from the identity information
	 *supplied to the method arguments.
	 * @exception NoHandlerException if the request is handled locally and
	 *no authentication handler is registered.
	 * @exception UnknownClientException if this is a server and the target
	 *is not a managed peer address.
	 *@throws IllegalArgumentException if the Message argument passed
	 *into this method contains a null Message.
	 *@see AuthenticationHandler
	 */
	public final byte[] requestAuthentication(final Message message)
	throws UnknownClientException, NoHandlerException
	{
		checkObjectForNull(message);
		final PeerAddress target = message.getTargetPeerAddress();
		if (m_peerAddresses.contains(target) || LOCAL_PEER_ADDRESS.equals(target))
		{
			if (null == m_authenticationHandler)
				throw new NoHandlerException("No authentication handler registered");
			return m_authenticationHandler.authenticate(message.removeMessageObject());
		}
		else
		{
			if (IS_SERVER)
			{
				final UnknownClientException uce = new UnknownClientException();
				uce.setArguments(message.getSourcePeerAddress().toString());
				throw uce;
			}
			else
			{
				message.setOperation(Message.OPERATION_AUTHENTICATE);
				message.setMode(ManagerFacade.MODE_BOUND);
				final ManagedInputStream mis = new ManagedInputStream();
				mis.setPendingMessage(message);
				DOWNLOAD_MANAGER.addResponseInputStream(message.getId(), mis);
				final ByteArrayOutputStream returnData = new ByteArrayOutputStream();
				try
				{
					StreamHelper.copy(mis, returnData, BLOCK_SIZE);
				}
				catch (IOException ioe)
				{
					returnData.reset();
					if (isLoggingEnabled(LogEvent.ERROR))
					{
						final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
						le.set("exception", ioe);
						le.set("message", message.getId());
						logConnectionEvent(le);
					}
				}
				finally
				{
					try
					{
						returnData.close();
						mis.close();
					}
					catch (final IOException ioe)
					{
						if (isLoggingEnabled(LogEvent.ERROR))
						{
							final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
							le.set("exception", ioe);
							le.set("message", message.getId());
							logConnectionEvent(le);
						}
					}
					m_timeoutMonitor.stopMonitoring(mis);
				}
				return returnData.toByteArray();
			}
		}
	}

	/**
	 * Returns an empty OutputStream through which data can
	 * be written over the socket connection.
	 *
	 *@throws IllegalArgumentException if the Message argument passed
	 *into this method contains a null Message.
	 *@see Message
	 */
	public final OutputStream response(final Message message)
	throws IllegalArgumentException
	{
		checkObjectForNull(message);
		final ManagedOutputStream mos = new ManagedOutputStream(message.getMode() == ManagerFacade.MODE_BOUND);
		mos.setPendingMessage(message);
		m_timeoutMonitor.startMonitoring(mos);
		return mos;
	}

    /**
     *Allows the assignment of parameters to more than 1
	 * connection at a time.
	 *@throws IOException if the assignment of parameters to a
	 *managed connection pool fails.
	 *@see #CONFIG_PROPERTIES_BY_CONFIGURABLE_ID
	 *@see #configure(ConfigurationProperties)
	 *@see ConfigurationProperties
	 *@param instances list containing ConfigurationProperties, each
	 *of which represents a connection pool to be configured through
	 *this method call.
	 */
	public final void configure(List instances)
	throws IOException
	{
		Iterator i = instances.iterator();
		while (i.hasNext())
		{
			ConfigurationProperties properties = (ConfigurationProperties) i.next();
			configure(properties);
		}
	}
    /**
     *Method used to apply configuration parameters to this connection
     * manager if externally configured.
     *@param properties the ConfigurationProperties to use for establishing
     * a connection to a remote process.
     */
	private void configure(ConfigurationProperties properties)
	throws IOException
	{
        String instanceId = properties.getInstanceId();
        if (instanceId.equals(PRIMARY_KEY))
            configurePrimary(copyWithDefaults(processProperties(properties), getDefaults()));
        else
            configureSecondary(processProperties(properties));
    }

    /**
	 * Creates a shutdown message and shuts down all peers managed by
	 * this connection manager.
	 */
	public final void shutdown()
	{
		try
		{
			final Message message = createMessage(SHUTDOWN_MESSAGE_TARGET, SHUTDOWN_MESSAGE_INDICATOR);
			shutdown(message);
		}
		catch (IllegalArgumentException e)
		{
			if (isLoggingEnabled(LogEvent.ERROR))
			{
				LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
				le.set("exception", e);
				logConnectionEvent(le);
			}
		}
	}

	/**
	 * Creates a message for the specified target, stamped with a new id
	 * and the local PeerAddress of the peer managing that target. The
	 * object sent over the connection can be any serializable object
	 * so long as the object and any objects referenced by this object are
	 * resolvable at the remote peer.
	 *
	 *@throws IllegalArgumentException if the <code>PeerAddress</code> 
	 *is null or does not refer to a <code>ConnectionPeer</code> 
	 *managed by this ConnectionManager. 
	 *@param targetPeerAddress the end target of a Message.
	 *@param messageObject the payload object.
	 *@see Message
	 *@see PeerAddress
	 */
	public final Message createMessage(final PeerAddress targetPeerAddress,
	final Serializable messageObject) throws IllegalArgumentException
	{
		ConnectionPeer peer;
		checkObjectForNull(targetPeerAddress);
		if ((peer = (ConnectionPeer) m_connectionPeers.get(targetPeerAddress)) == null)
		{
			if (LOCAL_PEER_ADDRESS.equals(targetPeerAddress))
			{
				final String msgId = createId() + '@' + LOCAL_PEER_ADDRESS.toString();
				return new Message(msgId, targetPeerAddress, LOCAL_PEER_ADDRESS, messageObject);
			}
			else if (targetPeerAddress.equals(SHUTDOWN_MESSAGE_TARGET) && !m_connectionPeers.isEmpty())
			{
				peer = (ConnectionPeer) (m_connectionPeers.values().iterator().next());
			}
			else
			{
				throw new IllegalArgumentException("Unrecognized target: " + targetPeerAddress);
			}
		}
		else
		{
			peer = (ConnectionPeer) m_connectionPeers.get(targetPeerAddress);
		}
		final String msgId = createId() + '@' + peer.getLocalPeerAddress();
		return new Message(msgId, targetPeerAddress, peer.getLocalPeerAddress(), messageObject);
	}

	/**
	 * Assigns an authentication handler to the ConnectionManager. This
	 * method may only be invoked once unless the handler is unset again.
	 * @param handler AuthenticationHandler object which will be used
	 * for any and all requests for authentication received for any
	 * peer belonging to this ConnectionManager.
	 *@see #requestAuthentication(Message)
	 *@see AuthenticationHandler
	 */
	public final void setAuthenticationHandler(final AuthenticationHandler handler)
	throws IllegalArgumentException
	{
		checkObjectForNull(handler);
		if (m_authenticationHandler != null)
			throw new IllegalArgumentException("Authentication handler is already set");
		m_authenticationHandler = handler;
	}

	/**
	 *Sets the message handler that receives the messages delivered to
	 * this ConnectionManager.
	 *@param handler the message handler used to execute operations on behalf of 
	 *a received Message.
	 *@throws IllegalArgumentException if the MessageHandler argument
	 *is null.
	 *@see MessageHandler
	 *@see Message
	 */
	public final void setMessageHandler(final MessageHandler handler)
	throws IllegalArgumentException
	{
		checkObjectForNull(handler);
		m_messageHandler = handler;
	}

	/**
	 *Returns the properties associated with peer.
	 *@return an object instance of type Properties belonging to the specified
	 *@param peerAddress the PeerAddress specifying the target peer.
	 *@throws IllegalArgumentException if the PeerAddress specified
	 *in this method call is null or no peer exists for it.
	 */
	public final Properties getPeerProperties(final PeerAddress peerAddress)
	throws IllegalArgumentException
	{
		checkObjectForNull(peerAddress);
		final ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(peerAddress);
		if (peer != null)
			return peer.getProperties();
		throw new IllegalArgumentException("Cannot find peer for address " + peerAddress);
	}

	/**
	 * This method removes an authentication handler associated with this
	 * contexts ConnectionManager.
	 * @param handler set by the client and must be the same as the
	 * handler currently set in this ContextManager.
	 * @throws IllegalArgumentException is thrown if the AuthenticationHandler
	 * object passed into this method is different from the current AuthenticationHandler.
	 * @see #setAuthenticationHandler
	 * @see #requestAuthentication(Message)
	 * @see AuthenticationHandler
	 */
	public final void unsetAuthenticationHandler(final AuthenticationHandler handler)
	throws IllegalArgumentException
	{
		checkObjectForNull(handler);
		synchronized (this)
		{
			if (handler != m_authenticationHandler)
				throw new IllegalArgumentException("Specified handler is not the " 
				+ "current handler");
			m_authenticationHandler = null;
		}
	}

	/**
	 * Does nothing; the message handler is replaced through
	 * setMessageHandler.
	 */
	public static final void unregisterMessageHandler(
	final MessageHandler handler)
	throws IllegalArgumentException
	{
	}

	/**
	 * Requests the trailer of a Message and returns the stream it is
	 * delivered on.
	 * @throws IllegalArgumentException if the <code>Message</code> is null.
	 */
	public final InputStream requestTrailer(final Message message)
	throws IllegalArgumentException
	{
		checkObjectForNull(message);
		message.setOperation(Message.OPERATION_TRAILER);
		ManagedInputStream mis = new ManagedInputStream();
		mis.setPendingMessage(message);
		DOWNLOAD_MANAGER.addResponseInputStream(message.getId(), mis);
		m_timeoutMonitor.startMonitoring(mis);
		return mis;
	}

	/**
	 * Shuts down all peers if the message carries a payload, otherwise
	 * removes and resets the peer of the message source.
	 * @param message the Message to send along to the receiving shutdown
	 * handler.
	 */
	final void shutdown(final Message message) throws IllegalArgumentException
	{
		checkObjectForNull(message);
		if (null != message.removeMessageObject())
			shutdownServer(message);
		else
		{
			final ConnectionPeer peer = (ConnectionPeer)
			m_connectionPeers.remove(message.getSourcePeerAddress());
			if (peer != null)
				peer.reset();
		}
	}

	/**
	 * Returns the thread running the timeout monitor of this manager.
	 */

	final Thread getTimeoutMonitorThread()
	{
		return m_timeoutMonitorThread;
	}

	/**
	 * This class should be notified by Connection objects when a complete 
	 * message is received.
	 * @param message the Message of type employing this object to complete
	 * its operation.
	 */
	final void notifyMessageHandlers(final Message message)
	throws NoHandlerException
	{
		if (m_messageHandler == null)
			throw new NoHandlerException("No message handlers registered");
		m_messageHandler.processMessage(message);
	}

	/**
	 * Delivers a synchronous message, either to the local message handler
	 * or to the connection peer of its target.
	 * @param message to be sent.
	 */
	final void sendSyncMessage(Message message)
	throws IllegalArgumentException, TLIOException
	{
		PeerAddress target;
		switch (message.getOperation())
		{
		case Message.OPERATION_RESPONSE:
		case Message.OPERATION_TRAILER:
			target = message.getSourcePeerAddress();
			break;
		default:
			target = message.getTargetPeerAddress();
			break;
		}
		if (LOCAL_PEER_ADDRESS.equals(target))
		{
			try
			{
				notifyMessageHandlers(message);
			}
			catch (NoHandlerException nhe)
			{
				throw new IllegalArgumentException(nhe.getMessage());
			}
		}
		else if (message.getMode() != ManagerFacade.MODE_BOUND
		|| message.getOperation() != Message.OPERATION_RESPONSE)
		{
			ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(target);
			if (peer != null)
				peer.sendMessage(message);
			else
				throw new IllegalArgumentException("Uncrecognized target: " + target);
		}
	}

	/**
	 * Applies a configuration update to the peer addressed by the
	 * message target and to the global stream settings.
	 * @param message Message identifying the peer
	 * @param data client update information
	 */
	final void updateClientConfig(Message message, long[] data)
	{
		ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(
		message.getTargetPeerAddress());
		if (peer != null)
		{
			peer.updateConfiguration((int) data[0], (int) data[1], data[4], data[5]);
			Message.setMaxConcreteDataLength((int) data[2]);
			ManagedInputStream.setTimeoutLength(data[3]);
			ManagedOutputStream.setTimeoutLength(data[3]);
		}
	}

	/**
	 * Handles a received handshake message. If a peer is found or created
	 * for it, the peer is initialized and a response message carrying the
	 * peer properties is returned; otherwise this manager connects to the
	 * server itself and null is returned.
	 * @param message the Message received. This message is generally
	 * obtained from a remote ConnectionManager of a remotely requesting
	 * ClientPeer.
	 * @return the response Message, or null.
	 */
	final Message handshake(final Message message)
	throws Exception
	{
		if ("".equals(message.getSourcePeerAddress()))
			return null;
		if (isInitialized(message.getTargetPeerAddress()) && !IS_SERVER)
			return null;
		ConnectionPeer peer = null;
		PeerAddress source = message.getSourcePeerAddress();
		PeerAddress target = message.getTargetPeerAddress();
		Properties peerProps = (Properties) message.getMessageObject();
		PeerAddress key = null;
		String boundPeerListenPort = null;

		final int specPort = Integer.parseInt(source.getRemotePort());
		if (specPort < 0)
		{
			if (specPort == NO_CLIENT_LISTEN_PORT)
			{
				ConnectionPeer cp, matchPeer = null;
				Map.Entry entry;
				PeerAddress nsKey;
				Iterator iter = m_connectionPeers.entrySet().iterator();
				while (iter.hasNext())
				{
					entry = (Map.Entry) iter.next();
					nsKey = (PeerAddress) entry.getKey();
					if (isLoggingEnabled(LogEvent.DEBUG))
					{
						final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
						le.set("message", "Searching for peer :" + source);
						logConnectionEvent(le);
					}
					cp = (ConnectionPeer) entry.getValue();
					if (nsKey.getRemoteHost().equals(source.getRemoteHost())
					&& nsKey.getListenPort().equals(source.getListenPort()))
					{
						if (isLoggingEnabled(LogEvent.DEBUG))
						{
							final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
							le.set("message", "Found matching peer for " + source);
							logConnectionEvent(le);
						}
						matchPeer = cp;
						break;
					}
				}
				if (matchPeer != null)
				{
					boundPeerListenPort = matchPeer.getRemotePeerAddress().getRemotePort();
					source = matchPeer.getRemotePeerAddress();
				}
				else
				{
					//we have 'host, -1 validClientPort, spun boundClientPort'
					boundPeerListenPort = generateUniqueBoundListenPort();
					source = new PeerAddress(source.getRemoteHost(),
					boundPeerListenPort,
					source.getListenPort());
				}
			}
			else
			{
				//we have , 'host','port on source','port acceptor has spun '
				boundPeerListenPort = source.getRemotePort();
				target = new PeerAddress(target.getRemoteHost(),
				target.getRemotePort(), "-1");
			}
		}
		key = new PeerAddress("0", "0", target.getRemotePort());
		peer = (ConnectionPeer) m_connectionPeers.remove(key);
		if (null == peer)
			peer = (ConnectionPeer) m_connectionPeers.get(source);
		if (null == peer)
		{
			try
			{
				final Iterator peers = m_connectionPeers.values().iterator();
				Properties props = null;
				ConnectionPeer existing = null;
				while (peers.hasNext())
				{
					existing = (ConnectionPeer) peers.next();
					if (existing.getLocalPeerAddress().
					getRemotePort().equals(target.getRemotePort()))
					{
						props = existing.getProperties();
						break;
					}
				}
				if (props != null)
				{
					if (peerProps == null)
					{
						peerProps = new Properties();
						peerProps.setProperty(LOCAL_PORT_KEY, "-1");
					}
					String remotePort = peerProps.getProperty(LOCAL_PORT_KEY);
					if (Integer.parseInt(remotePort) < 0)
						remotePort = boundPeerListenPort;
					props.setProperty(LOCAL_PORT_KEY, key.getListenPort());
					peer = new ConnectionPeer(props);
					props.setProperty(LOCAL_PORT_KEY, remotePort);
				}
			}
			catch (final IOException io)
			{
				final IllegalArgumentException e =
				new IllegalArgumentException("Invalid or missing properties");
				e.initCause(io);
				throw e;
			}
		}
		if (null != peer)
		{
			if (specPort < 0)
			{
				target = new PeerAddress(target.getRemoteHost(),
				target.getRemotePort(), boundPeerListenPort);
			}
			try
			{
				peer.init(source, target, peerProps);
			}
			catch (final Exception ce)
			{
				throw new IllegalArgumentException("Invalid or missing properties");
			}
			final Properties returnProps = peer.getProperties();
			String returnPort = message.getTargetPeerAddress().getListenPort();
			if (Integer.parseInt(returnPort) < 0)
				returnPort = boundPeerListenPort;
			returnProps.setProperty(LOCAL_PORT_KEY, returnPort);
			return createMessage(source, returnProps);
		}
		final Message response = connectToServer(peerProps);
		final Properties props = (Properties) response.getMessageObject();
		setGlobalParameters(props);
		peer = new ConnectionPeer(props);
		peer.init(response.getSourcePeerAddress(),
		response.getTargetPeerAddress(),
		peerProps);
		peer.initWriterPool();
		return null;
	}

	private static void findConnectionPeer(final Message message,
	final Hashtable connectionPeerTable)
	{
		String boundPeerListenPort = null;
		PeerAddress source = message.getSourcePeerAddress();
		ConnectionPeer cp, matchPeer = null;
		Map.Entry entry;
		PeerAddress nsKey;
		Iterator iter = connectionPeerTable.entrySet().iterator();
		while (iter.hasNext())
		{
			entry = (Map.Entry) iter.next();
			nsKey = (PeerAddress) entry.getKey();
			if (isLoggingEnabled(LogEvent.DEBUG))
			{
				final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
				le.set("message", "Searching for peer :" + source);
				logConnectionEvent(le);
			}
			cp = (ConnectionPeer) entry.getValue();
			if (nsKey.getRemoteHost().equals(source.getRemoteHost())
			&& nsKey.getListenPort().equals(source.getListenPort()))
			{
				if (isLoggingEnabled(LogEvent.DEBUG))
				{
					final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
					le.set("message", "Found matching peer for " + source);
					logConnectionEvent(le);
				}
				matchPeer = cp;
				break;
			}
		}
		if (matchPeer != null)
		{
			boundPeerListenPort = matchPeer.getRemotePeerAddress().getRemotePort();
			source = matchPeer.getRemotePeerAddress();
		}
		else
		{
			//we have 'host, -1 validClientPort, spun boundClientPort'
			boundPeerListenPort = generateUniqueBoundListenPort();
			source = new PeerAddress(source.getRemoteHost(),
			boundPeerListenPort,
			source.getListenPort());
		}

	}

	/**
	 * This method stops the monitoring of the specified item.
	 * @param item that is being monitored.
	 */
	final void stopMonitoringItem(Timeoutable item)
	{
		m_timeoutMonitor.stopMonitoring(item);
	}

	/**
	 * This method starts the monitoring of the specified item.
	 * @param item that is being monitored.
	 */
	final void startMonitoringItem(Timeoutable item)
	{
		m_timeoutMonitor.startMonitoring(item);
	}

	/**
	 *Method invoked by a peer notifying the connection manager that the
	 *peer has initialized itself.
	 */
	final void notifyPeerInitializationComplete(final ConnectionPeer peer)
	{
		if (peer != null)
		{
			if (isLoggingEnabled(LogEvent.DEBUG))
			{
				final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
				le.set("message", "Peer Initialized: remotePeerAddress="
				+ peer.getRemotePeerAddress());
				logConnectionEvent(le);
			}
			m_connectionPeers.put(peer.getRemotePeerAddress(), peer);
			m_peerAddresses.add(peer.getLocalPeerAddress());
		}
	}

	/**
	 * Initializes the writer connection pool of the peer managing the
	 * specified remote peer address. Does nothing if no such peer is
	 * managed.
	 * @param remotePeerAddress PeerAddress object indicating the
	 * peer to initialize the connection pool to.
	 */
	final void initWriterConnections(PeerAddress remotePeerAddress)
	{
		ConnectionPeer peer = (ConnectionPeer)
		m_connectionPeers.get(remotePeerAddress);
		if (peer != null)
			peer.initWriterPool();
	}
    /**
	 *Method invoked by the peer which has reset after a call to reset.
	 */
	final void notifyPeerResetComplete(final ConnectionPeer peer)
	{
		if (isLoggingEnabled(LogEvent.DEBUG))
		{
			final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
			le.set("message", "Peer Reset: " + peer.getRemotePeerAddress());
			logConnectionEvent(le);
		}
		final PeerAddress localPeerAddress = peer.getLocalPeerAddress();
		m_peerAddresses.remove(localPeerAddress);
		m_connectionPeers.values().remove(peer);
		m_streamTerminators.remove(peer.getRemotePeerAddress());
		String remotePort = localPeerAddress.getRemotePort();
		if (Integer.parseInt(remotePort) < 0)
			remotePort = "-1";
		final PeerAddress key = new PeerAddress("0", "0", remotePort);
		m_connectionPeers.put(key, peer);
	}
	/**
	 * Returns the ConnectionTimeoutMonitor managing ManagedInputStream 
	 * and ManagedOutputStream objects for this ConnectionManager.
	 * @return ConnectionTimeoutMonitor controlling ManagedInputStream 
	 * and ManagedOutputStream objects.
	 */
	final ConnectionTimeoutMonitor getTimeoutMonitor(){return m_timeoutMonitor;}

    /**
	 * This method is to notify a peer that a specific stream has 
	 * timed out and no further processing shall take place using this
	 * stream. The timeout is logged and passed on to the peer of the
	 * message source or, failing that, of the message target.
	 * @param message the message of the timed out stream.
	 * @param timeoutCause the cause of the timeout.
	 */
	final void timeoutStream(final Message message, final int timeoutCause)
	{
		if (isLoggingEnabled(LogEvent.ERROR))
		{
			String cause = getTimeoutCause(timeoutCause);
			LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
			String xml_message = "Managed stream timeout for message: id="
			+ message.getId() + ". " + cause;
			if (timeoutCause == TIMEOUT_PREMATURE_CLOSE)
				le.set("exception", new IOException("Premature Stream Closure"));
			le.set("message", xml_message);
			logConnectionEvent(le);
		}
		ConnectionPeer peer;
		if (m_connectionPeers.containsKey(message.getSourcePeerAddress()))
			peer = (ConnectionPeer) m_connectionPeers.get(message.getSourcePeerAddress());
		else
			peer = (ConnectionPeer) m_connectionPeers.get(message.getTargetPeerAddress());
		if (peer != null)
        peer.timeoutStream(message.getId(), timeoutCause);
	}

	/**
	 * Returns the connection peer specified by argument.
	 *@param peerAddress the address of the manager's peer to find.
	 *@return ConnectionPeer associated with the specified connection
	 *peer. If no such peer exists null is returned.
	 */
	final ConnectionPeer getPeer(final PeerAddress peerAddress)
	{
		ConnectionPeer peer;
		synchronized (MUTEX)
		{
			if ((peer = (ConnectionPeer) m_connectionPeers.get(peerAddress)) != null)
				peer.bumpReaderCount();
		}
		return peer;
	}
	
	static final boolean isServer()
	{
		return IS_SERVER;
	}

	/**
	 * This method puts information in the log regarding the configuration
	 * of property information.
	 */
	private static final void logConfig(String state, Properties props)
	{
		if (isLoggingEnabled(LogEvent.INFO))
		{
			final LogEvent le = LogEvent.INFO.newFor(getConnectionLogListener());
			le.set("message", state + "\n" + props.toString());
			logConnectionEvent(le);
		}
	}

	/**
	 * Gets whether a peer address has been initialized for the
	 * specified target address.
	 * @param remotePeerAddress PeerAddress which is to be checked for
	 * initialization of a peer binding.
	 * @return true if the specified peer has a peer bound and managed
	 * by this ConnectionManager.
	 */
	private final boolean isInitialized(final PeerAddress remotePeerAddress)
	{
		return m_connectionPeers.containsKey(remotePeerAddress);
	}

	/**
	 * Checks the object argument and throws an exception if the object
	 * is null.
	 *@param object any object.
	 *@throws IllegalArgumentException if the specified argument is null.
	 */
	private static final void checkObjectForNull(final Object object)
	throws IllegalArgumentException
	{
		if (null == object)
			throw new IllegalArgumentException("Null argument detected");
	}

	/**
	 *Creates a new message id.
	 */
	private final synchronized String createId()
	{
		m_messageIdCounter++;
		return String.valueOf(m_messageIdCounter);
	}

	/**
	 *Called when the primary set of properties are about to be set.
	 */
	private final void configurePrimary(final Properties properties)
	throws IOException
	{
		setGlobalParameters(properties);
		logConfig("primary", properties);
		final String port = properties.getProperty(LOCAL_PORT_KEY);
		try
		{
			m_port = Integer.parseInt(port);
		}
		catch (final NumberFormatException numberFormatException)
		{
		}
		if (m_connectionPeers.size() == 0)
		{
			final ConnectionPeer peer = new ConnectionPeer(properties);
			final PeerAddress key = new PeerAddress("0", "0", port);
			m_connectionPeers.put(key, peer);
			IS_SERVER = true;
		}
		else
		{
			final Iterator it = m_connectionPeers.values().iterator();
			int min;
			try
			{
				min = Integer.parseInt(properties.getProperty(MIN_CAPACITY_KEY));
			}
			catch (Exception e)
			{
				min = DEFAULT_MIN_CONNECTIONS;
			}
			int max;
			try
			{
				max = Integer.parseInt(properties.getProperty(MAX_CAPACITY_KEY));
			}
			catch (Exception e)
			{
				max = DEFAULT_MAX_CONNECTIONS;
			}
			long idleTime;
			try
			{
				idleTime = Long.parseLong(properties.getProperty(MAX_IDLE_TIME_KEY));
			}
			catch (Exception e)
			{
				idleTime = DEFAULT_MAX_CONNECTION_IDLE_TIME;
			}
			ConnectionPeer next;
			StreamTerminator terminator;
			PeerAddress ns;
			while (it.hasNext())
			{
                next = (ConnectionPeer) it.next();
                ns = next.getRemotePeerAddress();
				if (port.equals(ns.getListenPort()))
				{
					next.updateConfiguration(min, max, 0, idleTime);
					terminator = new StreamTerminator(min, max, Message.MAX_CONCRETE_DATA_LENGTH,
					ManagedInputStream.READ_TIMEOUT_LENGTH, 0, idleTime);
					addUpdatingStreamTerminator(next.getRemotePeerAddress(), terminator);
				}
			}
		}
	}

	/**
	 *Called when the secondary set of properties are about to be set.
	 */
	private final void configureSecondary(final Properties properties)
	throws IOException
	{
		logConfig("secondary", properties);
		ConnectionPeer peer = new ConnectionPeer(properties);
		final String port = properties.getProperty(LOCAL_PORT_KEY);
		final PeerAddress key = new PeerAddress("0", "0", port);
		m_connectionPeers.put(key, peer);
		IS_SERVER = true;
	}

	/**
	 * Removes and returns the updated StreamTerminator registered for the
	 * specified key, or returns a new default StreamTerminator if none
	 * is registered.
	 * @param key a connection peer's remote peer address.
	 */
	static final synchronized StreamTerminator createStreamTerminator(Object key)
	{
		StreamTerminator retVal = (StreamTerminator) m_streamTerminators.remove(key);
		if (retVal == null)
			retVal = new StreamTerminator();
		return retVal;
	}

	/**
	 * Add a stream terminator to the updating channel.
	 * @param key a connection peer's remote peer address.
	 * @param terminator the newly updates stream terminator object.
	 */
	static synchronized void addUpdatingStreamTerminator(Object key, StreamTerminator terminator)
	{
		m_streamTerminators.put(key, terminator);
	}

	/**
	 * Returns the listen port of the properties last passed to
	 * setGlobalParameters.
	 * @return String indicates the last bound listen port.
	 */
	static final String getLastBoundListenPort()
	{
		return m_lastBoundListenPort;
	}

	/**
	 * Returns the timeout cause as a verbose log message.
	 * @param timeoutCause cause to convert to log string
	 */
	static final String getTimeoutCause(int timeoutCause)
	{
		String cause;
		switch (timeoutCause)
		{
		case TIMEOUT_IOEXCEPTION:
			cause = TIMEOUT_IOEXCEPTION_MESSAGE;
			break;
		case TIMEOUT_ABORT:
			cause = TIMEOUT_ABORT_MESSAGE;
			break;
		case TIMEOUT_PREMATURE_CLOSE:
			cause = TIMEOUT_PREMATURE_CLOSE_MESSAGE;
			break;
		default:
			cause = TIMEOUT_STANDARD_MESSAGE;
			break;
		}
		return cause;
	}

	/**
	 *Configures this ConnectionManager as a client of the remote host
	 * given in the properties and returns the local listen port.
	 */
	final int configureClient(final Properties props)
	throws IOException
	{
		final String remoteHost = props.getProperty(REMOTE_HOST_KEY);
		final String remotePort = props.getProperty(REMOTE_PORT_KEY);
		final String localPortString = props.getProperty(LOCAL_PORT_KEY);
		final PeerAddress key =
		new PeerAddress(IPMapper.mapHostName(remoteHost), remotePort,
		localPortString);
		final int localPort = Integer.parseInt(localPortString);
		if (m_connectionPeers.containsKey(key))
			return localPort;
		final Iterator it;
		ConnectionPeer next;
		if (localPort < 0)
		{
			it = m_connectionPeers.values().iterator();
			while (it.hasNext())
			{
				next = (ConnectionPeer) it.next();
				if (remoteHost.equals(next.getRemotePeerAddress().getRemoteHost())
				&& remotePort.equals(next.getRemotePeerAddress().getRemotePort()))
					return Integer.parseInt(key.getListenPort());
			}
		}
		else
		{
			new ServerSocket(localPort).close();
		}
		final Message message = connectToServer(props);
		if (message != null)
		{
			try
			{
				Properties properties = (Properties) message.getMessageObject();
				setGlobalParameters(properties);
				ConnectionPeer peer = new ConnectionPeer(properties);
				PeerAddress oldSource = message.getSourcePeerAddress();
				PeerAddress newSource = new PeerAddress(oldSource.getRemoteHost(),
				oldSource.getRemotePort(), properties.getProperty(LOCAL_PORT_KEY));
				PeerAddress oldTarget = message.getTargetPeerAddress();
				PeerAddress newTarget = new PeerAddress(oldTarget.getRemoteHost(),
				properties.getProperty(LOCAL_PORT_KEY), oldTarget.getListenPort());
				peer.init(newSource, newTarget, props);
				return Integer.parseInt(peer.getLocalPeerAddress().getListenPort());
			}
			catch (Exception e)
			{
				if (isLoggingEnabled(LogEvent.ERROR))
				{
					final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
					le.set("exception", e);
					le.set("message", message.getId());
					logConnectionEvent(le);
				}
				final IOException ioe = new IOException("The handshake response could not be applied");
				ioe.initCause(e);
				throw ioe;
			}
		}
		else
			return 0;
	}

	/**
	 * Shuts down all peers of this ConnectionManager, stops the timeout
	 * monitor and passes the message on to the message handler.
	 * @param message the shutdown message.
	 */
	private final void shutdownServer(final Message message)
	{
		message.setOperation(Message.OPERATION_SERVER_SHUTDOWN);
		message.setMode(ManagerFacade.MODE_ASYNCHRONOUS);
		Object[] keys = m_connectionPeers.keySet().toArray();
		String target;
		ConnectionPeer peer;
		int length = keys.length;
		for (int i = 0; i < length; i++)
		{
			target = ((PeerAddress) keys[i]).getListenPort();
			peer = (ConnectionPeer) m_connectionPeers.get(keys[i]);
            message.setTargetPeerAddress(peer.getRemotePeerAddress());
			try
			{
				// a client-only peer has no socket listener to send to
				if (!target.startsWith("-"))
				{
					peer.sendMessage(message);
				}
			}
			catch (TLIOException oe)
			{
			}
			// shut down whether or not the message could be sent
			peer.shutdown();
		}
		m_timeoutMonitor.shutDown();
		try
		{
			notifyMessageHandlers(message);
		}
		catch (NoHandlerException nhe)
		{
		}
	}

	/**
	 *Method used to connect a client to a server. The handshake is
	 *retried after a delay when it fails; when all attempts fail a
	 *TLIOException is thrown.
	 */
	private final Message connectToServer(final Properties props)
	throws IOException
	{
		if (isLoggingEnabled(LogEvent.DEBUG))
		{
			final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
			le.set("message", "Connecting to server " + props);
			logConnectionEvent(le);
		}
		UnreachableHostException uhe = null;
		final String localPort = props.getProperty(LOCAL_PORT_KEY);
		final String remotePort = props.getProperty(REMOTE_PORT_KEY);
		final String remoteHost = IPMapper.mapHostName(
		props.getProperty(REMOTE_HOST_KEY));
		final PeerAddress remotePeerAddress = new PeerAddress(remoteHost,
		remotePort, localPort);
		if (!m_peerAddresses.contains(remotePeerAddress) && !isServer())
		{
			for (short retryCount = -1; retryCount++ < MAX_RETRIES; )
			{
				Connection handshakeWriter = null;
				try
				{
					Socket handshakeSocket = new Socket(remoteHost, Integer.parseInt(remotePort));
					handshakeWriter = new Connection(handshakeSocket, Connection.WRITER);
					String localHost = handshakeSocket.getLocalAddress().getHostAddress();
					PeerAddress sourcePeerAddress = new PeerAddress(localHost, localPort, remotePort);
					if (Integer.parseInt(localPort) >= 0)
					{
						SocketListener.getSocketListener(props);
					}
					final String msgId = createId() + '@' + sourcePeerAddress;
					final Message message = new Message(msgId, remotePeerAddress, sourcePeerAddress, props);
					message.setOperation(Message.OPERATION_HANDSHAKE);
					ObjectOutputStream out = handshakeWriter.getObjectOutputStream();
					ObjectInputStream in = handshakeWriter.getObjectInputStream();
					out.writeObject(message);
					out.flush();
					out.reset();
					final Message responseMessage = (Message) in.readObject();
					if (isLoggingEnabled(LogEvent.DEBUG))
					{
						final LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
						le.set("message", "Handshake completed.");
						logConnectionEvent(le);
					}
					return responseMessage;
				}
				catch (Exception e)
				{
					if (isLoggingEnabled(LogEvent.ERROR))
					{
						final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
						le.set("exception", e);
						le.set("message", "Handshake failed, retry " + retryCount);
						logConnectionEvent(le);
					}
					try
					{
						Thread.sleep(RETRY_DELAY);
					}
					catch (InterruptedException ie)
					{
					}
					if (retryCount == MAX_RETRIES)
					{
						if (isLoggingEnabled(LogEvent.ERROR))
						{
							final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
							le.set("exception", e);
							logConnectionEvent(le);
						}
						uhe = new UnreachableHostException(e);
					}
					else
					{
						if (isLoggingEnabled(LogEvent.WARN))
						{
							final LogEvent le = LogEvent.WARN.newFor(getConnectionLogListener());
							le.set("exception", e);
							logConnectionEvent(le);
						}
					}
				}
				finally
				{
					if (handshakeWriter != null)
						handshakeWriter.closeSocket();
				}

			}
			final TLIOException tlioe = new TLIOException(uhe);
			uhe.promote();
			throw tlioe;
		}
		throw new IOException("Circular connection detected to " + remotePeerAddress);
	}

	/**
	 * Returns the listen port of the primary configuration, or 0 if
	 * none has been configured.
	 * @return the configured listen port.
	 */
	public int getPort()
	{
		return m_port;
	}

	/**
	 * Sets the parameters found within the specified properties
	 * for parameters known by this class. If the any of the
	 * properties listed below are not available by their expected
	 * keys nothing is done for said property.
	 * Properties checked:
	 * connectionTimeout, maximumConcreteDataLength
	 *@param props the properties to configure.
	 */
	private static final void setGlobalParameters(final Properties props)
	{
		if (props.containsKey(TIMEOUT_KEY))
		{
			try
			{
				long newTimeout = Long.parseLong(props.getProperty(TIMEOUT_KEY));
				ManagedInputStream.setTimeoutLength(newTimeout);
				ManagedOutputStream.setTimeoutLength(newTimeout);
			}
			catch (Exception e)
			{
				if (isLoggingEnabled(LogEvent.ERROR))
				{
					final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
					le.set("exception", e);
					logConnectionEvent(le);
				}
			}
		}
		if (props.containsKey(MAX_CONCRETE_KEY))
		{
			try
			{
				int newMaxConcrete = Integer.parseInt(props.getProperty(MAX_CONCRETE_KEY));
				Message.setMaxConcreteDataLength(newMaxConcrete);
			}
			catch (Exception e)
			{
				if (isLoggingEnabled(LogEvent.ERROR))
				{
					final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
					le.set("exception", e);
					logConnectionEvent(le);
				}
			}
		}
		m_lastBoundListenPort = props.getProperty(LOCAL_PORT_KEY);
	}

	/**
	 * Copies the src properties into new properties backed by the
	 * specified defaults.
	 * @param src the source properties
	 * @param d the default properties
	 */
	private static final Properties copyWithDefaults(final Properties src, final Properties d)
	{
		Properties p = new Properties(d);
		final Enumeration i = src.keys();
		String key;
		while (i.hasMoreElements())
		{
			key = (String) i.nextElement();
			p.setProperty(key, src.getProperty(key));
		}
		return p;
	}

	/**
	 * Generates a unique negative listen port for a peer that has no
	 * listen port of its own.
	 */
	private static final synchronized String generateUniqueBoundListenPort()
	{
		String idAsString;
		StringBuffer stringBuffer = new StringBuffer();
		synchronized (MUTEX)
		{
			m_id = (m_id == Integer.MAX_VALUE) ? ID_START_VALUE : ++m_id;
			idAsString = Integer.toString(m_id);
		}
		stringBuffer.append("-");
		stringBuffer.append(idAsString);
		return stringBuffer.toString();
	}

    private static final Properties getDefaults()
    {
        final Properties p = new Properties();
        p.setProperty("minCapacity", "5");
        p.setProperty("maxCapacity", "50");
        p.setProperty("maxIdleTime", "300000"); //5 minutes
        p.setProperty("connectionTimeout", "300000"); //5 minutes
        p.setProperty("maximumConcreteDataLength", "16374");
        return p;
    }

    private static final ConfigurationProperties processProperties(ConfigurationProperties rawProperties)
    {
        ConfigurationProperties processedProperties = (ConfigurationProperties) rawProperties.clone();
        String maxPoolSizeString = rawProperties.getProperty("maxCapacity");
        if (UNLIMITED.equalsIgnoreCase(maxPoolSizeString))
        {
            processedProperties.setProperty("maxCapacity",
                                            String.valueOf(Integer.MAX_VALUE));
        }
        String maxIdleTimeString = rawProperties.getProperty("maxIdleTime");
        if (UNLIMITED.equalsIgnoreCase(maxIdleTimeString))
        {
            processedProperties.setProperty("maxIdleTime",
                                            String.valueOf(Long.MAX_VALUE));
        }
        String maxTimeOutString = rawProperties.getProperty("connectionTimeout");
        if (UNLIMITED.equalsIgnoreCase(maxTimeOutString))
        {
            processedProperties.setProperty("connectionTimeout",
                                            String.valueOf(Long.MAX_VALUE));
        }
        String maxConcreteString = rawProperties.getProperty("maximumConcreteDataLength");
        if (UNLIMITED.equalsIgnoreCase(maxConcreteString))
        {
            processedProperties.setProperty("maximumConcreteDataLength",
                                            String.valueOf(Integer.MAX_VALUE));
        }
        return processedProperties;
    }

    private final class ConnectionConfigurationListener
    implements ObjectChangeListener
    {
        public void objectChanged(NamingEvent evt)
        {
            final Binding binding = evt.getNewBinding();
            final ConfigurationProperties connectionProperties =
                (ConfigurationProperties) binding.getObject();
            try
            {
                ConnectionManager.this.configure(connectionProperties);
            }
            catch (Exception e)
            {
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR))
                {
                    final LogEvent le = LogEvent.ERROR.newFor(getConnectionLogListener());
                    le.set("exception", e);
                    logConnectionEvent(le);
                }
            }
        }

        public void namingExceptionThrown(NamingExceptionEvent evt)
        {
        }
    }
}
