/*
 * Keeps one process-wide table of network peers for a client/server messaging layer. It builds
 * that table from configuration read from a naming context or passed to the client factory
 * methods, turning each entry into a ConnectionPeer keyed by peer address, and it runs the
 * handshake that binds a remote side to a peer. Synchronous and bound requests, trailers and
 * responses are wrapped in managed streams that the timeout monitor thread watches; traffic
 * addressed to the local address goes straight to the registered message handler. Callers must run
 * initConnectionManager or a client factory before getConnectionManager. Configuration, handshake,
 * peer reset and shutdown all change the shared peer table, the local-address set and static
 * globals such as stream timeouts.
 */
package com.drabenix.connector.manager;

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
 *    This class used for establishing the Connection between
 *     server and client components of Data Foundation.
 *    This class also is responsible for request and response of inputstream
 *    and outputstream.
 *
 */
public final class ConnectionManager {

    /**
     * static final instance of this class
     */
    private final static ConnectionManager CONNECTION_MANAGER = new ConnectionManager();

    /**
     * MessageHandler, a class that registers message handler instances,
     * notifies them of messages as they are read from the network and
     * handles "piggy backed" information.
     */
    private MessageHandler m_messageHandler;

    /**
     * AuthenticationHandler, a class that registers authentication handler
     * instance, which promises a protocol for requesting and returning
     * authentication tokens.
     */
    private AuthenticationHandler m_authenticationHandler;

    /**
     * ConnectionPeers, container of the all connection
     */
    private final Hashtable/*<PeerAddress, ConnectionPeer>*/ m_connectionPeers;

    /**
     * ConnectionTimeoutMonitor, Thread that monitors message exchanges for
     * timeouts and returns exceptions as appropriate.
     */
    private final ConnectionTimeoutMonitor m_timeoutMonitor;

    /**
     * Set of Peer Addresses monitored for connection cycles.
     */
    private final Set /*<PeerAddress>*/ m_peerAddresses;

    /**
     * Counter whose value is used in message identification.
     */
    private int m_messageIdCounter;

    /**
     * Singleton DownloadManager, which manages the
     * download mode message requests.
     */
    private final DownloadManager DOWNLOAD_MANAGER;

    /**
     * Thread on which the ConnectionTimeoutMonitor runs
     */
    private final Thread m_timeoutMonitorThread;

    /**
     * Copy of the properties used to configure the connection manager.
     */
    private Properties m_properties;

    /**
     * Instance id that selects primary configuration in configure; every other id is set up as a
     * secondary listener without defaults.
     */
    private static final String PRIMARY_KEY = "Primary";
    public static final String SERVER_KEY = "Server";
    private static final String CONFIG_PROPERTIES_ROOT_ID = "ConnectionManager";
    private static final String CONFIG_PROPERTIES_CONFIGURABLE_ID = "Server";
    /**
     * Naming-context name looked up by initConnectionManager; it concatenates to
     * "ConnectionManager.Server".
     */
    private static final String CONFIG_PROPERTIES_BY_CONFIGURABLE_ID = CONFIG_PROPERTIES_ROOT_ID + '.' + CONFIG_PROPERTIES_CONFIGURABLE_ID;
    /**
     * Sentinel listen port for a peer with no listening socket. Elsewhere any negative port,
     * including generated ones such as "-1026", is treated as client-only.
     */
    public static final int NO_CLIENT_LISTEN_PORT = -1;

    /**
     * Configuration property key - Connection timeout.
     */
    public static final String TIMEOUT_KEY = "connectionTimeout";

    /**
     * Configuration property key - maximum concrete data length.
     */
    public static final String MAX_CONCRETE_KEY = "maximumConcreteDataLength";

    /**
     * Configuration property key - remote port number.
     */
    public static final String REMOTE_PORT_KEY = "remotePort";

    /**
     * Configuration property key - remote host address.
     */
    public static final String REMOTE_HOST_KEY = "remoteHost";

    /**
     * Configuration property key - local port number.
     */
    public static final String LOCAL_PORT_KEY = "port";

    /**
     * Configuration property key - minimum number of writers for a peer
     */
    public static final String MIN_CAPACITY_KEY = "minCapacity";

    /**
     * Configuration property key - maximum number of writers for a peer
     */
    public static final String MAX_CAPACITY_KEY = "maxCapacity";

    /**
     * Configuration property key - maximum allowable time for a connection to remain idle
     */
    public static final String MAX_IDLE_TIME_KEY = "maxIdleTime";

    /**
     * Fallback minimum writer count, used by configurePrimary only when the stored value cannot be
     * parsed.
     */
    public static final int DEFAULT_MIN_CONNECTIONS = 5;

    /**
     * Fallback maximum writer count for an unparseable value; the defaults table in getDefaults
     * holds 50, which getProperty returns first when the key is absent.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = 250;

    /**
     * Fallback idle time in milliseconds, used only when the configured value fails to parse.
     */
    public static final long DEFAULT_MAX_CONNECTION_IDLE_TIME = 60000;

    /**
     * A constant used to identify the shutdown message.
     */
    public static final Integer SHUTDOWN_MESSAGE_INDICATOR = new Integer(-1);

    /**
     * A constant used in the shutdown message to indicate that the
     * message is to be disseminated to all connections.
     */
    public static final PeerAddress SHUTDOWN_MESSAGE_TARGET = new PeerAddress("0", "0", "0");

    /**
     * A constant PeerAddress which requires no host name lookup.
     */
    public static final PeerAddress LOCAL_PEER_ADDRESS = new PeerAddress("-1", "local", "-1");

    /**
     * Timeout cause codes passed to timeoutStream; getTimeoutCause maps each to its message, and
     * any unknown code gets the standard message.
     */
    protected static final int TIMEOUT_STANDARD = 0;

    public static final int TIMEOUT_IOEXCEPTION = 1;

    public static final int TIMEOUT_ABORT = 2;

    public static final int TIMEOUT_PREMATURE_CLOSE = 3;

    /**
     * Log texts for the timeout causes, chosen in getTimeoutCause.
     */
    private static final String TIMEOUT_IOEXCEPTION_MESSAGE = "An IO Error occurred while transmitting the data";
    private static final String TIMEOUT_ABORT_MESSAGE = "The operation was explicitly aborted";
    private static final String TIMEOUT_STANDARD_MESSAGE = "The operation did not complete within the allowed amount of time";
    private static final String TIMEOUT_PREMATURE_CLOSE_MESSAGE = "There was unread data left on the stream when close was called";

    /**
     * Set once a primary or secondary server configuration has been applied.
     */
    private static boolean IS_SERVER = false;

    /**
     * Block size for creating byte arrays
     */
    public static final int BLOCK_SIZE = 512;

    /**
     * Retry delay in milliseconds
     */
    private static final long RETRY_DELAY = 5000;

    /**
     * MAX_RETRIES, maximum number of retries
     */
    private static final short MAX_RETRIES = 5;

    /**
     * Case-insensitive value that processProperties replaces with the numeric maximum for
     * capacity, idle time, timeout and concrete length.
     */
    private static final String UNLIMITED = "UNLIMITED";

    /**
     * Read from the system property named by DEBUG_KEY, default OFF, upper-cased. The named log's
     * priority replaces it when that log exists. While it equals OFF, logConnectionEvent drops
     * every event.
     */
    private static String DEBUG_LEVEL = System.getProperty(ConnectionManager.DEBUG_KEY, ConnectionManager.DEBUG_OFF).toUpperCase();

    /**
     * Change Listener.
     */
    private static ObjectChangeListener contextListener;

    /**
     * The port to which the most recent listener was bound.
     */
    private static String m_lastBoundListenPort;

    /**
     * The connection manager has been initialized flag.
     */
    private static boolean m_initialized = false;

    //Logging constants
    private static LogListener m_connectionLog;

    /**
     * File name for the fallback log, placed under logs/ when that directory exists, otherwise in
     * the working directory.
     */
    private static final String CLIENT_LOG_NAME = "connection.log";

    private static final String DEBUG_KEY = "debug.connections";

    private static final String DEBUG_OFF = "OFF";

    /**
     * Map to contain all Stream Terminators
     */
    private static final Map/*<PeerAddress, StreamTerminator>*/ m_streamTerminators = new HashMap();

    /**
     * static initializer, sets up connection logging
     */
    static {
        // Runs once at class load, before the singleton constructor. A configured "ConnectionLog"
        // listener is preferred; any exception from the lookup falls through to the file-based
        // fallback.
        try {
            // When this succeeds, DEBUG_LEVEL follows the listener's priority, so an OFF priority
            // also silences logConnectionEvent.
            m_connectionLog = LogManager.getInstance().getLog("ConnectionLog");
            // get priority of our connection log
            DEBUG_LEVEL = m_connectionLog.getPriority();

        } catch (Exception e) {

            /*
             * If no named logger has been configured for our Log Manager
             * then see if the communications context has been initialized.  If not,
             * initialize it with a rolling file in logs/connection.log.
             * Make sure the logging level is > OFF - if not, don't create this file.
             */
            if (!DEBUG_LEVEL.equalsIgnoreCase(DEBUG_OFF)) {
                // The fallback log file is created only when debugging is not OFF; with OFF,
                // m_connectionLog stays null and isLoggingEnabled defers to ManagerContext.
                System.out.println("Connection debug level set to " + DEBUG_LEVEL);
                try {
                    File logsDir = new File("logs");
                    File logFile = null;
                    if (logsDir.exists() && logsDir.isDirectory()) {
                        logFile = new File(logsDir, CLIENT_LOG_NAME);
                    } else {
                        logFile = new File(CLIENT_LOG_NAME);
                    }
                    // Opened with the second argument true; the log listener is then taken from
                    // the ManagerContext that this writer initialises.
                    PrintWriter logWriter = new RollingFilePrintWriter(logFile, true);

                    // initialize our logging context
                    ManagerContext.initManagerContext(logWriter, DEBUG_LEVEL);
                    m_connectionLog = ManagerContext.m_logListener;
                    System.out.println("Connection log path = " + logFile.getAbsolutePath());

                } catch (IOException io) {
                    // we'll swallow any I/O exceptions
                }
            }
        }
    }

    /*
     * Trivial Constructor, adds listener for dynamic configuration.
     */
    private ConnectionManager() {
        // Because the singleton is created in a static initializer, this constructor runs at class
        // load. The listener is stored statically so that initConnectionManager can register it
        // for each configuration id.
        contextListener = new ConnectionConfigurationListener();
        m_connectionPeers = new Hashtable/*<PeerAddress, ConnectionPeer>*/();
        // Holds the local address of each initialized peer. requestAuthentication reads it under
        // MUTEX, and connectToServer uses it to refuse handshakes back to an address this process
        // already serves.
        m_peerAddresses = Collections.synchronizedSet(new HashSet());
        DOWNLOAD_MANAGER = DownloadManager.getDownloadManager();

        /* 
         * set message class configuration (inexorably tied to connection manager
         * functionality)
         */
        Message.setRemote(false);
        // Message is wired to the download manager and to this instance statically, before any
        // message is built.
        Message.setDownloadManager(DOWNLOAD_MANAGER);
        Message.setConnectionManager(this);

        // Set timeout monitor and timeout monitor thread
        m_timeoutMonitor = new ConnectionTimeoutMonitor();
        // The timeout monitor thread is a daemon, so it does not keep the JVM alive. It starts
        // immediately, even before configuration, and is stopped only by shutdownServer.
        m_timeoutMonitorThread = new Thread(m_timeoutMonitor);
        m_timeoutMonitorThread.setDaemon(true);
        m_timeoutMonitorThread.setName("ConnectionTimeoutMonitor");
        m_timeoutMonitorThread.start();
    }

    /**
     * Configures the singleton from every ConfigurationProperties listed under
     * "ConnectionManager.Server" and subscribes to changes on each entry. Repeated calls do
     * nothing once the flag is set.
     */
    public static void initConnectionManager() throws Exception {

        if (!m_initialized) {

            // The flag is set before the lookup, so a call made while configuration is still
            // running returns at once instead of configuring twice.
            m_initialized = true;
            EventContext context = (EventContext) Home.getInitialContext();
            try {
                // A missing binding, or an object that is not a List of ConfigurationProperties,
                // throws here and goes to the catch below.
                List instances = (List) context.lookup(CONFIG_PROPERTIES_BY_CONFIGURABLE_ID);
                Iterator i = instances.iterator();
                while (i.hasNext()) {
                    ConfigurationProperties prop = (ConfigurationProperties) i.next();
                    CONNECTION_MANAGER.configure(prop);
                    String id = prop.getCompositeId();
                    // Listen for subcontext changes.
                    context.addNamingListener(id, EventContext.OBJECT_SCOPE, contextListener);
                }
            } catch (Exception ne) {
                // Clearing the flag on failure lets a later call retry. Peers configured before
                // the failing entry stay in the table.
                m_initialized = false;
                throw ne;
            }
        }
    }

    /**
     * Return instance of Singleton Connection Manager.
     */
    public final static ConnectionManager getConnectionManager() {
        // An IllegalArgumentException, not an IllegalStateException, signals use before
        // initConnectionManager or a client factory.
        if (!m_initialized) {
            throw new IllegalArgumentException("The connection manager has not been initialized.");
        }
        return CONNECTION_MANAGER;
    }

    /**
     * Convenience factory methods that configure the manager as a client.
     */
    public static ConnectionManager getConnectionManager(int clientListenPort,
                                                         int serverListenPort,
                                                         String serverHost) throws IOException {
        // Logs go to System.err through the four-argument overload.
        return getConnectionManager(clientListenPort, serverListenPort, serverHost, new PrintWriter(System.err));
    }

    /**
     * Client-only variant. It passes NO_CLIENT_LISTEN_PORT, so no local listening socket is probed
     * or started, and the server later assigns a generated negative bound port.
     */
    public final static ConnectionManager getConnectionManager(int serverListenPort,
                                                               String serverHost,
                                                               PrintWriter logAppender) throws IOException {
        // Marks the manager initialized without the naming context, so getConnectionManager works
        // afterwards even if configureClient throws.
        m_initialized = true;
        // create a set of configurationProperties
        Properties props = new Properties();
        props.setProperty(LOCAL_PORT_KEY, Integer.toString(ConnectionManager.NO_CLIENT_LISTEN_PORT));
        props.setProperty(REMOTE_PORT_KEY, Integer.toString(serverListenPort));
        props.setProperty(REMOTE_HOST_KEY, serverHost);
        
        CONNECTION_MANAGER.configureClient(props);
        return CONNECTION_MANAGER;
    }

    /**
     * Client variant with a real local listen port. configureClient checks that the port can be
     * bound, and the handshake starts the socket listener on it.
     */
    public final static ConnectionManager getConnectionManager(int clientListenPort,
                                                               int serverListenPort,
                                                               String serverHost,
                                                               PrintWriter logAppender) throws IOException {

        m_initialized = true;

        // create a set of configurationProperties
        Properties props = new Properties();
        props.setProperty(LOCAL_PORT_KEY, Integer.toString(clientListenPort));
        props.setProperty(REMOTE_PORT_KEY, Integer.toString(serverListenPort));
        props.setProperty(REMOTE_HOST_KEY, serverHost);

        CONNECTION_MANAGER.configureClient(props);
        return CONNECTION_MANAGER;
    }

    /**
     * Uses the configured connection log when there is one, otherwise ManagerContext's level
     * check. Call sites test this first to avoid building events that would be discarded.
     */
    public final static boolean isLoggingEnabled(LogEvent priority) {
        if (m_connectionLog != null) {
            return m_connectionLog.isEnabledFor(priority);
        } else {
            return ManagerContext.isEnabledFor(priority);
        }
    }

    /**
     * entry point for log manager.  Checks appender to ensure non-null
     * and then parameterizes log message based on LogEvent.
     * @param event <code>LogEvent</code> to be logged
     */
    public final static void logConnectionEvent(LogEvent event) {
        // Gated on DEBUG_LEVEL rather than on the event's priority, so with OFF nothing is written
        // even when isLoggingEnabled returned true.
        if (!DEBUG_LEVEL.equalsIgnoreCase("OFF")) {
            if (m_connectionLog != null) {
                m_connectionLog.log(event);
            } else {
                ManagerContext.log(event, event);
            }
        }
    }

    /**
     * Returns the listener that event factories must target; it matches the one logConnectionEvent
     * writes to.
     */
    public final static LogListener getConnectionLogListener() {
        if (m_connectionLog != null) {
            return m_connectionLog;
        } else {
            return ManagerContext.m_logListener;
        }
    }

    /**
     * Sends a request message. An asynchronous request is sent at once and returns null;
     * synchronous and bound requests return a stream on which the response is read.
     */
    public final InputStream request(short mode, Message message) throws IllegalArgumentException, TLIOException {
        // A null message throws IllegalArgumentException before any state changes.
        checkObjectForNull(message);
        message.setMode(mode);
        message.setOperation(Message.OPERATION_REQUEST);

        // An asynchronous request goes out at once through sendSyncMessage and has no response
        // stream.
        if (mode == Message.MODE_ASYNCHRONOUS) {
            sendSyncMessage(message);
            return null;
        } else if (mode == Message.MODE_SYNCHRONOUS || mode == Message.MODE_BOUND) {
            // In this branch the message is not sent here; it is attached to the stream as its
            // pending message. The download manager indexes the stream by message id so the
            // response can be matched to it.
            ManagedInputStream mis = new ManagedInputStream();
            mis.setPendingMessage(message);
            DOWNLOAD_MANAGER.addResponseInputStream(message.getId(), mis);
            m_timeoutMonitor.startMonitoring(mis);
            return mis;
        } else {
            throw new IllegalArgumentException("Mode indicator not recognized: " + mode);
        }
    }

    /**
     * Returns an authentication token. If the target is one of this process's own peer addresses
     * or the local address, the token is produced in-process. A server rejects unknown targets. A
     * client forwards the request as a bound AUTHENTICATE message and returns the whole response
     * body.
     */
    public final byte[] requestAuthentication(Message message) throws UnknownClientException, NoHandlerException {
        checkObjectForNull(message);
        PeerAddress target = message.getTargetPeerAddress();
        boolean containsPeerAddress;
        // MUTEX is the lock notifyPeerResetComplete holds while it removes addresses from this
        // set.
        synchronized (MUTEX) {
            containsPeerAddress = m_peerAddresses.contains(target);
        }

        if (containsPeerAddress || LOCAL_PEER_ADDRESS.equals(target)) {
            if (null == m_authenticationHandler) {
                throw new NoHandlerException("No authentication handler registered");
            } else {
                // removeMessageObject hands the payload to the handler and takes it off the
                // message.
                return m_authenticationHandler.authenticate(message.removeMessageObject());
            }
        } else {
            // A server only answers authentication for its own addresses; the source address is
            // placed in the exception arguments for reporting.
            if (IS_SERVER) {
                UnknownClientException uce = new UnknownClientException();
                uce.setArguments(message.getSourcePeerAddress().toString());
                throw uce;
            } else {
                // The client reuses the incoming message, changing its operation and mode, and
                // reads the reply through a managed stream registered under the same message id.
                message.setOperation(Message.OPERATION_AUTHENTICATE);
                message.setMode(Message.MODE_BOUND);
                ManagedInputStream mis = new ManagedInputStream();
                mis.setPendingMessage(message);
                DOWNLOAD_MANAGER.addResponseInputStream(message.getId(), mis);
                ByteArrayOutputStream returnData = new ByteArrayOutputStream();
                try {
                    // Copies in 512-byte blocks until the stream ends. On an IOException the
                    // partial data is discarded, so the caller gets an empty array rather than a
                    // truncated token.
                    StreamHelper.copy(mis, returnData, BLOCK_SIZE);
                } catch (IOException ioe) {
                    returnData.reset();
                    if (isLoggingEnabled(LogEvent.ERROR)) {
                        LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                        event.set("exception", ioe);
                        event.set("message", message.getId());
                        logConnectionEvent(event);
                    }
                } finally {
                    try {
                        returnData.close();
                        mis.close();
                    } catch (IOException ioe) {
                        if (isLoggingEnabled(LogEvent.ERROR)) {
                            LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                            event.set("exception", ioe);
                            event.set("message", message.getId());
                            logConnectionEvent(event);
                        }
                    }
                    // Monitoring of the stream is stopped in every case, after both streams are
                    // closed.
                    m_timeoutMonitor.stopMonitoring(mis);
                }
                return returnData.toByteArray();
            }
        }
    }

    /**
     * Method response
     *
     * @param message a Message
     * @return an OutputStream
     * @throws IllegalArgumentException
     */
    public final OutputStream response(Message message) throws IllegalArgumentException {

        // A stream for a bound-mode message is created in bound mode, so bound responses are
        // handled by the stream instead of by a separate send; sendSyncMessage likewise skips
        // bound RESPONSE messages.
        checkObjectForNull(message);
        ManagedOutputStream mos = new ManagedOutputStream(message.getMode() == Message.MODE_BOUND);
        mos.setPendingMessage(message);
        // The timeout monitor owns the stream until stopMonitoringItem is called for it.
        m_timeoutMonitor.startMonitoring(mos);
        return mos;
    }

    /**
     * Applies each entry in list order; an IOException from one entry stops the loop, and earlier
     * entries stay applied.
     */
    public final void configure(List instances) throws IOException {
        Iterator i = instances.iterator();
        while (i.hasNext()) {
            ConfigurationProperties properties = (ConfigurationProperties) i.next();
            configure(properties);
        }
    }

    /**
     * The "Primary" entry is normalised, layered over getDefaults and applied as the primary
     * listener; any other id is normalised only and added as a secondary listener.
     */
    private void configure(ConfigurationProperties properties) throws IOException {
        String id = properties.getInstanceId();

        // Check identifier.
        if (id.equals(PRIMARY_KEY)) {
            // Configure primary.
            configurePrimary(copyWithDefaults(processProperties(properties), getDefaults()));
        } else {
            // Configure remote.
            configureSecondary(processProperties(properties));

        }
    }

    /**
     * Shutdown the Connection Manager
     */
    public final void shutdown() {

        // The shutdown target is used with a non-null indicator payload, which shutdown(Message)
        // routes to shutdownServer. With an empty peer table, createMessage throws and the failure
        // is only logged.
        try {
            Message message = createMessage(SHUTDOWN_MESSAGE_TARGET, SHUTDOWN_MESSAGE_INDICATOR);
            shutdown(message);
        } catch (IllegalArgumentException e) {
            if (isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                event.set("exception", e);
                logConnectionEvent(event);
            }
        }
    }

    /**
     * Builds an id of the form counter@localAddress; for example, counter 7 on a peer gives "7@"
     * followed by that peer's local address. A local target gets LOCAL_PEER_ADDRESS as its source.
     * Any other target must already be in the peer table.
     */
    public final Message createMessage(PeerAddress targetPeerAddress, Serializable message) throws IllegalArgumentException {

        checkObjectForNull(targetPeerAddress);
        String msgId;
        ConnectionPeer peer;
        if ((peer = (ConnectionPeer) m_connectionPeers.get(targetPeerAddress)) == null) {

            if (LOCAL_PEER_ADDRESS.equals(targetPeerAddress)) {

                msgId = new StringBuffer().append(createId()).append('@').append(LOCAL_PEER_ADDRESS.toString()).toString();
                return new Message(msgId, targetPeerAddress, LOCAL_PEER_ADDRESS, message);

            } else if (!targetPeerAddress.equals(SHUTDOWN_MESSAGE_TARGET) || m_connectionPeers.isEmpty()) {

                throw new IllegalArgumentException("Unrecognized target: " + targetPeerAddress);

            } else {

                peer = (ConnectionPeer) m_connectionPeers.values().iterator().next();
            }
        } else {
            peer = (ConnectionPeer) m_connectionPeers.get(targetPeerAddress);
        }

        msgId = new StringBuffer().append(createId()).append('@').append(peer.getLocalPeerAddress()).toString();
        return new Message(msgId, targetPeerAddress, peer.getLocalPeerAddress(), message);
    }

    /**
     * Only one authentication handler may be registered at a time; unsetAuthenticationHandler must
     * remove the current one before another is set.
     */
    public final void setAuthenticationHandler(AuthenticationHandler handler) throws IllegalArgumentException {

        checkObjectForNull(handler);
        if (m_authenticationHandler != null) {
            throw new IllegalArgumentException("Authentication handler is already set");
        }
        m_authenticationHandler = handler;
    }

    public final void setMessageHandler(MessageHandler handler) throws IllegalArgumentException {

        checkObjectForNull(handler);
        // Replaces any earlier handler silently; unlike the authentication handler there is no
        // single-registration check.
        m_messageHandler = handler;
    }

    /**
     * Looks the peer up by its remote address, the key used in the peer table; an address with no
     * peer throws.
     */
    public final Properties getPeerProperties(PeerAddress peerAddress) throws IllegalArgumentException {

        checkObjectForNull(peerAddress);
        ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(peerAddress);

        if (peer != null) {
            return peer.getProperties();

        } else {
            throw new IllegalArgumentException("Cannot find peer for address " + peerAddress);
        }
    }

    public final void unsetAuthenticationHandler(AuthenticationHandler handler) throws IllegalArgumentException {

        checkObjectForNull(handler);
        // Removal compares by identity, so only the same instance that was set can be unset.
        synchronized (this) {
            if (handler != m_authenticationHandler) {
                throw new IllegalArgumentException("Specified handler is not the current handler");
            } else {
                m_authenticationHandler = null;
            }
        }
    }

    /**
     * No-op method, present to maintain external interface.
     * Not an analogue to setMessageHandler, as
     * setMessageHandler contains functionality and is
     * not a get method.
     */
    public final static void unregisterMessageHandler(MessageHandler handler)
            throws IllegalArgumentException {
    }

    /**
     * Same flow as a synchronous request, but with the TRAILER operation. The mode already on the
     * message is kept, and the stream is registered under the message id so the trailer reply
     * reaches it.
     */
    final InputStream requestTrailer(Message message) throws IllegalArgumentException {

        checkObjectForNull(message);
        message.setOperation(Message.OPERATION_TRAILER);
        ManagedInputStream mis = new ManagedInputStream();
        mis.setPendingMessage(message);
        DOWNLOAD_MANAGER.addResponseInputStream(message.getId(), mis);
        m_timeoutMonitor.startMonitoring(mis);
        return mis;

    }

    /**
     * A message with a payload shuts this side down entirely. A message without one means the
     * source peer is going away, so only that peer is removed and reset.
     */
    final void shutdown(Message message) throws IllegalArgumentException {

        checkObjectForNull(message);

        // removeMessageObject clears the payload, so the message cannot be inspected again
        // afterwards.
        if (null != message.removeMessageObject()) {
            shutdownServer(message);
        } else {
            // Remove peer.
            ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.remove(message.getSourcePeerAddress());
            if (peer != null) {
                // Reset peer and cause its removal from table.
                peer.reset();
            }
        }
    }

    final Thread getTimeoutMonitorThread() {
        return m_timeoutMonitorThread;
    }

    /**
     * Delivers directly to the single registered handler; with none set, callers get
     * NoHandlerException.
     */
    final void notifyMessageHandlers(Message message) throws NoHandlerException {
        if (m_messageHandler == null) {
            throw new NoHandlerException("No message handlers registered");
        } else {
            m_messageHandler.processMessage(message);
        }
    }

    /**
     * Responses and trailers return to the requester, so they are routed by source address; every
     * other operation is routed by target address.
     */
    final void sendSyncMessage(Message message) throws IllegalArgumentException, TLIOException {
        PeerAddress target;

        switch (message.getOperation()) {
            case Message.OPERATION_RESPONSE:
            case Message.OPERATION_TRAILER:
                target = message.getSourcePeerAddress();
                break;
            default:
                target = message.getTargetPeerAddress();
        }

        // Local traffic never touches the network; a missing handler surfaces here as
        // IllegalArgumentException.
        if (LOCAL_PEER_ADDRESS.equals(target)) {
            try {
                notifyMessageHandlers(message);
            } catch (NoHandlerException nhe) {
                throw new IllegalArgumentException(nhe.getMessage());
            }
        } else if (message.getMode() != Message.MODE_BOUND //
                || message.getOperation() != Message.OPERATION_RESPONSE) {
            ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(target);
            if (peer == null) {
                throw new IllegalArgumentException("Uncrecognized target: " + target);
            }
            peer.sendMessage(message);
        }
    }

    /**
     * Index 2 sets the maximum concrete data length and index 3 both stream timeouts. Indexes 0,
     * 1, 4 and 5 go to the peer in the order configurePrimary passes min, max, 0 and idle time.
     * Nothing happens when the target peer is unknown.
     */
    final void updateClientConfig(Message message, long config[]) {

        ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(message.getTargetPeerAddress());

        if (peer != null) {
            peer.updateConfiguration((int) config[0], (int) config[1], config[4], config[5]);
            Message.setMaxConcreteDataLength((int) config[2]);
            ManagedInputStream.setTimeoutLength(config[3]);
            ManagedOutputStream.setTimeoutLength(config[3]);
        }
    }

    /**
     * Handles an incoming handshake. It resolves the caller's address, reclaims a placeholder peer
     * or finds or builds one, initializes it and returns a reply carrying the peer's properties. A
     * client that already knows the target returns null. With no peer available, it connects
     * onward and also returns null.
     */
    final Message handshake(Message message) throws Exception {

        if ("".equals(message.getSourcePeerAddress())) {
            return null;
        }

        // A client that already has a peer for this target ignores a repeated handshake; servers
        // always go on.
        if (isInitialized(message.getTargetPeerAddress()) && //
                !IS_SERVER) {
            return null;
        }

        ConnectionPeer peer = null;
        PeerAddress source = message.getSourcePeerAddress();
        PeerAddress target = message.getTargetPeerAddress();

        Properties peerProps = (Properties) message.getMessageObject();

        PeerAddress key = null;

        String boundPeerListenPort = null;
        // The source's remote port tells three cases apart: -1 means a client without a listener,
        // any other negative value is a bound port generated earlier, and a non-negative value is
        // a real listening port.
        int specPort = Integer.parseInt(source.getRemotePort());

        if (specPort < 0) {

            if (specPort == NO_CLIENT_LISTEN_PORT) {

                PeerAddress nsKey;
                ConnectionPeer cp;
                ConnectionPeer matchPeer = null;

                // A client without a listener is recognised by host and listen port, so a client
                // that reconnects keeps the bound port it was given before.
                Iterator iter = m_connectionPeers.entrySet().iterator();
                while (iter.hasNext()) {

                    Map.Entry entry = (Map.Entry) iter.next();
                    nsKey = (PeerAddress) entry.getKey();
                    if (isLoggingEnabled(LogEvent.DEBUG)) {
                        LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                        event.set("message", new StringBuffer().append("Searching for peer :").append(source).toString());
                        logConnectionEvent(event);
                    }

                    cp = (ConnectionPeer) entry.getValue();
                    if (nsKey.getRemoteHost().equals(source.getRemoteHost()) //
                            && nsKey.getListenPort().equals(source.getListenPort())) {

                        /* 
                         * found a matching source peer address in the list of ConnectionPeers, so we must use 
                         * this one's remote port 
                         */
                        if (isLoggingEnabled(LogEvent.DEBUG)) {
                            LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                            event.set("message", new StringBuffer().append("Found matching peer for ").append(source).toString());
                            logConnectionEvent(event);
                        }

                        matchPeer = cp;
                        break;
                    }
                }

                // We've either identified the port for an already-bound port, or it's a new one.
                if (matchPeer != null) {
                    // Identified the port for an already-bound port.
                    boundPeerListenPort = matchPeer.getRemotePeerAddress().getRemotePort();

                    // Recreate source based on bound port.
                    source = matchPeer.getRemotePeerAddress();
                } else {
                    // It's a new one - set the bound port to our
                    // newly created one.
                    boundPeerListenPort = generateUniqueBoundListenPort();
                    // New client-only callers get a fresh negative port such as "-1026", which
                    // becomes the remote port of their source address.
                    source = new PeerAddress(source.getRemoteHost(), boundPeerListenPort, source.getListenPort());
                }
            } else {
                // Create local peer address based on bound port and received port
                // so that it can be used in the peer lookup below.
                boundPeerListenPort = source.getRemotePort();
                // For a known bound port, the target's listen port is normalised to "-1" so that
                // the peer lookups below work.
                target = new PeerAddress(target.getRemoteHost(), target.getRemotePort(), NO_CLIENT_LISTEN_PORT + "");
            }
        }

        // Placeholder entries keyed ("0","0",port) are created by configurePrimary,
        // configureSecondary and notifyPeerResetComplete. Removing one here claims that idle peer
        // for this handshake; if there is none, a peer already registered under the source address
        // is used.
        key = new PeerAddress("0", "0", target.getRemotePort());
        peer = (ConnectionPeer) m_connectionPeers.remove(key);

        if (null == peer) {
            peer = (ConnectionPeer) m_connectionPeers.get(source);
        }

        if (null == peer) {
            try {
                // Create connection peer.
                Iterator peers = m_connectionPeers.values().iterator();
                Properties props = null;
                while (peers.hasNext()) {
                    ConnectionPeer existing = (ConnectionPeer) peers.next();
                    if (existing.getLocalPeerAddress().getRemotePort().equals(target.getRemotePort())) {
                        // We've found the properties.
                        props = existing.getProperties();
                        break;
                    }
                }

                if (props != null) {
                    if (peerProps == null) {
                        peerProps = new Properties();
                        peerProps.setProperty(LOCAL_PORT_KEY, NO_CLIENT_LISTEN_PORT + "");
                    }
                    String remotePort = peerProps.getProperty(LOCAL_PORT_KEY);
                    if (Integer.parseInt(remotePort) < 0) {
                        remotePort = boundPeerListenPort;
                    }
                    // The listen port is set to the target port only while the peer is
                    // constructed, then replaced with the caller's port, or the bound port when
                    // the caller sent a negative one.
                    props.setProperty(LOCAL_PORT_KEY, key.getListenPort());
                    peer = new ConnectionPeer(props);
                    props.setProperty(LOCAL_PORT_KEY, remotePort);
                }
            } catch (IOException io) {
                IllegalArgumentException e = new IllegalArgumentException("Invalid or missing properties");
                e.initCause(io);
                throw e;
            }
        }

        if (null != peer) {
            // Peer found in table.
            if (specPort < 0) {
                // Client-only callers are addressed through their bound port from here on, so the
                // target's listen port takes that value.
                target = new PeerAddress(target.getRemoteHost(), target.getRemotePort(), boundPeerListenPort);
            }
            try {
                peer.init(source, target, peerProps);
            } catch (Exception ce) {
                throw new IllegalArgumentException("Invalid or missing properties");
            }
            Properties returnProps = peer.getProperties();
            String returnPort = message.getTargetPeerAddress().getListenPort();
            // A negative listen port in the request is answered with the generated bound port, so
            // the client learns the identity the server will use for it.
            if (Integer.parseInt(returnPort) < 0) {
                returnPort = boundPeerListenPort;
            }
            returnProps.setProperty(LOCAL_PORT_KEY, returnPort);

            return createMessage(source, returnProps);

        } else {
            // With no local peer for this target, the handshake is passed on to the server named
            // in the request's properties. A server process cannot do this, because
            // connectToServer refuses when IS_SERVER is set.
            Message response = connectToServer(peerProps);

            Properties props = (Properties) response.getMessageObject();
            setGlobalParameters(props);

            peer = new ConnectionPeer(props);
            peer.init(response.getSourcePeerAddress(), response.getTargetPeerAddress(), peerProps);
            peer.initWriterPool();
            return null;
        }
    }

    private static void findConnectionPeer(Message message, Hashtable peers) {

        String boundPeerListenPort = null;
        PeerAddress source = message.getSourcePeerAddress();

        PeerAddress nsKey;
        ConnectionPeer cp;
        ConnectionPeer matchPeer = null;

        Iterator iter = peers.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            nsKey = (PeerAddress) entry.getKey();
            if (isLoggingEnabled(LogEvent.DEBUG)) {
                LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                event.set("message", new StringBuffer().append("Searching for peer :").append(source).toString());
                logConnectionEvent(event);
            }

            cp = (ConnectionPeer) entry.getValue();
            if (nsKey.getRemoteHost().equals(source.getRemoteHost()) //
                    && nsKey.getListenPort().equals(source.getListenPort())) {
                
                /* 
                 * found a matching source peer address in the list of ConnectionPeers, so we must use 
                 * this one's remote port 
                 */
                if (isLoggingEnabled(LogEvent.DEBUG)) {
                    LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                    event.set("message", new StringBuffer().append("Found matching peer for ").append(source).toString());
                    logConnectionEvent(event);
                }

                matchPeer = cp;
                break;
            }
        }

        // We've either identified the port for an already-bound port, or it's a new one.
        if (matchPeer != null) {
            // Identified the port for an already-bound port.
            boundPeerListenPort = matchPeer.getRemotePeerAddress().getRemotePort();

            // Recreate source based on bound port.
            source = matchPeer.getRemotePeerAddress();
        } else {
            // It's a new one - set the bound port to our
            // newly created one.
            boundPeerListenPort = generateUniqueBoundListenPort();
            source = new PeerAddress(source.getRemoteHost(), boundPeerListenPort, source.getListenPort());
        }
    }

    final void stopMonitoringItem(Timeoutable item) {
        m_timeoutMonitor.stopMonitoring(item);
    }

    final void startMonitoringItem(Timeoutable item) {
        m_timeoutMonitor.startMonitoring(item);
    }

    /**
     * Called once a peer is initialized. The peer table is keyed by remote address, while the
     * local address goes into m_peerAddresses for the authentication and circular-connection
     * checks.
     */
    final void notifyPeerInitializationComplete(ConnectionPeer peer) {
        if (peer != null) {
            if (isLoggingEnabled(LogEvent.DEBUG)) {
                LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                event.set("message", new StringBuffer().append("Peer Initialized: remotePeerAddress=").append(peer.getRemotePeerAddress()).toString());
                logConnectionEvent(event);
            }

            // Registration is skipped for a null peer, so callers may pass the result of a failed
            // setup.
            m_connectionPeers.put(peer.getRemotePeerAddress(), peer);
            m_peerAddresses.add(peer.getLocalPeerAddress());
        }
    }

    final void initWriterConnections(PeerAddress remotePeerAddress) {
        ConnectionPeer peer = (ConnectionPeer) m_connectionPeers.get(remotePeerAddress);
        if (peer != null) {
            peer.initWriterPool();
        }
    }

    /**
     * Takes the peer out of active use: it drops the local address, the table entry and any
     * pending stream terminator. The peer is then parked under a placeholder key so that a later
     * handshake can reuse it.
     */
    final void notifyPeerResetComplete(ConnectionPeer peer) {
        if (isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
            event.set("message", new StringBuffer().append("Peer Reset: ").append(peer.getRemotePeerAddress()).toString());
            logConnectionEvent(event);
        }

        PeerAddress localPeerAddress = peer.getLocalPeerAddress();
        synchronized (MUTEX) {

            m_peerAddresses.remove(localPeerAddress);
            m_connectionPeers.values().remove(peer);
            m_streamTerminators.remove(peer.getRemotePeerAddress());

            // Negative local ports fold to "-1", so every reset client-only peer shares one
            // placeholder key, for example ("0","0","-1") for a port of "-1026".
            String remotePort = localPeerAddress.getRemotePort();
            
            if ( Integer.parseInt(remotePort) < 0){
                remotePort = NO_CLIENT_LISTEN_PORT + "";
            }
            
            PeerAddress key = new PeerAddress("0", "0", remotePort );
            m_connectionPeers.put(key, peer);
        }
    }

    final ConnectionTimeoutMonitor getTimeoutMonitor() {
        return m_timeoutMonitor;
    }

    /**
     * Logs the cause text, and for a premature close attaches an IOException, then hands the id
     * and cause to the owning peer. The peer is found by source address first, then by target
     * address; unknown peers are ignored.
     */
    final void timeoutStream(Message message, int timeoutCause) {

        if (isLoggingEnabled(LogEvent.ERROR)) {
            String cause = getTimeoutCause(timeoutCause);
            LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
            String xml_message = new StringBuffer().append("Managed stream timeout for message: id=")
                    .append(message.getId()).append(". ").append(
                    cause).toString();
            if (timeoutCause == TIMEOUT_PREMATURE_CLOSE) {
                event.set("exception", new IOException("Premature Stream Closure"));
            }
            event.set("message", xml_message);
            logConnectionEvent(event);
        }

        ConnectionPeer peer;

        if (m_connectionPeers.containsKey(message.getSourcePeerAddress())) {
            peer = (ConnectionPeer) m_connectionPeers.get(message.getSourcePeerAddress());
        } else {
            peer = (ConnectionPeer) m_connectionPeers.get(message.getTargetPeerAddress());
        }

        if (peer != null) {
            peer.timeoutStream(message.getId(), timeoutCause);
        }
    }

    /**
     * Returns only a valid peer and increments its reader count; an unknown or invalid peer gives
     * null with no count change.
     */
    final ConnectionPeer getPeer(PeerAddress peerAddress) {
        ConnectionPeer peer;
        synchronized (MUTEX) {
            peer = (ConnectionPeer) m_connectionPeers.get(peerAddress);
        }
        if (peer != null && peer.isValid()) {
            peer.bumpReaderCount();
        } else {
            peer = null;
        }
        return peer;
    }

    /**
     * Unlike the address lookup, this creates and initializes a new peer from the primary
     * properties when none exists for the target. It depends on configurePrimary having stored
     * m_properties.
     */
    final ConnectionPeer getPeer(Message message) throws IOException {

        ConnectionPeer connectionPeer = (ConnectionPeer) m_connectionPeers.get(message.getTargetPeerAddress());
        if (connectionPeer == null) {
            connectionPeer = new ConnectionPeer(m_properties);
            connectionPeer.init(message.getSourcePeerAddress(), message.getTargetPeerAddress(), m_properties);
        }
        connectionPeer.bumpReaderCount();
        return connectionPeer;
    }

    static final boolean isServer() {
        return IS_SERVER;
    }

    private final static void logConfig(String id, Properties props) {
        if (isLoggingEnabled(LogEvent.INFO)) {
            LogEvent event = LogEvent.INFO.newFor(getConnectionLogListener());
            event.set("message", new StringBuffer().append(id).append("\n").append(props.toString()).toString());
            logConnectionEvent(event);
        }
    }

    /**
     * True when a peer is registered under this remote address; placeholder keys count too.
     */
    private final boolean isInitialized(PeerAddress remotePeerAddress) {
        return m_connectionPeers.containsKey(remotePeerAddress);
    }

    private static final void checkObjectForNull(Object object) throws IllegalArgumentException {
        if (null == object) {
            throw new IllegalArgumentException("Null argument detected");
        }
    }

    /**
     * Synchronized so that concurrent callers never receive the same counter value; the first id
     * is "1".
     */
    private final synchronized String createId() {
        return String.valueOf(++m_messageIdCounter);
    }


    /**
     * Set only from a parseable primary "port" value and returned by getPort; stays 0 until then.
     */
    private int m_port; //listening port for this connectionManager

    /**
     * Stores the primary properties for getPeer(Message), applies the global stream settings and
     * records the port. The first call creates the listening placeholder peer. Later calls push
     * the new capacity and idle settings to every peer on the same listen port.
     */
    private final void configurePrimary(Properties properties) throws IOException {

        m_properties = properties;
        setGlobalParameters(properties);
        logConfig("primary", properties);


        String port = properties.getProperty(LOCAL_PORT_KEY);
        try {
            m_port = Integer.parseInt(port);
        } catch (NumberFormatException numberFormatException) {
            // if "port" key is missing or the value is malformed, the port stays unchanged
        }


        // An empty table means this is the first primary configuration, so a placeholder peer is
        // created and the process becomes a server.
        if (m_connectionPeers.size() == 0) {

            ConnectionPeer peer = new ConnectionPeer(properties);
            PeerAddress key = new PeerAddress("0", "0", port);
            m_connectionPeers.put(key, peer);
            IS_SERVER = true;

        } else {
            Iterator it = m_connectionPeers.values().iterator();
            PeerAddress ns;
            ConnectionPeer next;

            int min;
            try {
                // Each value falls back to its DEFAULT_ constant only when parsing fails; an
                // absent key already yields the getDefaults value through the defaults chain.
                min = Integer.parseInt(properties.getProperty(MIN_CAPACITY_KEY));
            } catch (Exception e) {
                min = DEFAULT_MIN_CONNECTIONS;
            }

            int max;
            try {
                max = Integer.parseInt(properties.getProperty(MAX_CAPACITY_KEY));
            } catch (Exception e) {
                max = DEFAULT_MAX_CONNECTIONS;
            }

            long idleTime;
            try {
                idleTime = Long.parseLong(properties.getProperty(MAX_IDLE_TIME_KEY));
            } catch (Exception e) {
                idleTime = DEFAULT_MAX_CONNECTION_IDLE_TIME;
            }

            StreamTerminator terminator;
            while (it.hasNext()) {
                next = (ConnectionPeer) it.next();
                ns = next.getRemotePeerAddress();

                if (port.equals(ns.getListenPort())) {
                    next.updateConfiguration(min, max, 0, idleTime);

                    // Changes made to a live peer are also queued as a StreamTerminator under the
                    // peer's remote address; createStreamTerminator hands it out once.
                    terminator = new StreamTerminator(min, max, Message.MAX_CONCRETE_DATA_LENGTH, ManagedInputStream.READ_TIMEOUT_LENGTH, 0, idleTime);
                    addUpdatingStreamTerminator(next.getRemotePeerAddress(), terminator);
                }
            }
        }
    }

    /**
     * Each secondary entry adds one placeholder peer keyed by its port and marks the process as a
     * server. Global stream settings and defaults are not applied.
     */
    private final void configureSecondary(Properties properties) throws IOException {

        logConfig("secondary", properties);
        ConnectionPeer peer = new ConnectionPeer(properties);
        String port = properties.getProperty(LOCAL_PORT_KEY);
        PeerAddress key = new PeerAddress("0", "0", port);
        m_connectionPeers.put(key, peer);
        IS_SERVER = true;
    }

    /**
     * Returns the queued terminator for the key and removes it, so each queued update is used
     * once; otherwise it returns a default terminator.
     */
    static final synchronized StreamTerminator createStreamTerminator(Object key) {
        StreamTerminator retVal = (StreamTerminator) m_streamTerminators.remove(key);
        if (retVal == null) {
            retVal = new StreamTerminator();
        }
        return retVal;
    }

    static synchronized void addUpdatingStreamTerminator(Object key, StreamTerminator terminator) {
        m_streamTerminators.put(key, terminator);
    }

    static final String getLastBoundListenPort() {
        return m_lastBoundListenPort;
    }

    static final String getTimeoutCause(int timeoutCause) {
        String cause;
        switch (timeoutCause) {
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
     * Sets up a client connection and returns the local listen port in use. An existing entry for
     * the same host, remote port and listen port returns at once. Otherwise it handshakes with the
     * server, rebuilds both addresses around the port the server assigned, and initializes a new
     * peer with them.
     */
    final int configureClient(Properties configurationProperties) throws IOException {

        String remoteHostName = configurationProperties.getProperty("remoteHost");
        String remotePort = configurationProperties.getProperty("remotePort");
        String localPortString = configurationProperties.getProperty("port");

        PeerAddress key = new PeerAddress(IPMapper.mapHostName(remoteHostName), remotePort, localPortString);
        int localPort = Integer.parseInt(localPortString);
        if (m_connectionPeers.containsKey(key)) {
            return localPort;
        }

        // A client-only request reuses an existing peer for the same host and remote port,
        // returning this call's own negative listen port instead of handshaking again.
        if (localPort < 0) {
            Iterator it = m_connectionPeers.values().iterator();
            ConnectionPeer next;
            while(it.hasNext()) {
                next = (ConnectionPeer) it.next();
                if (remoteHostName.equals(next.getRemotePeerAddress().getRemoteHost()) &&
                        remotePort.equals(next.getRemotePeerAddress().getRemotePort())) {
                    // already have a client-only connection to this peer
                    return Integer.parseInt(key.getListenPort());
                }
            }
        } else {
            // Open and close a listen socket to see if it's already in use.
            ServerSocket ss = new ServerSocket(localPort);
            // Binding the port throws an IOException when it is taken, which stops configuration
            // before any handshake; the probe socket is released at once.
            ss.close();
        }

        Message message = connectToServer(configurationProperties);
        if (message != null) {
            try {
                Properties properties = (Properties) message.getMessageObject();
                setGlobalParameters(properties);
                ConnectionPeer peer = new ConnectionPeer(properties);

                PeerAddress oldSource = message.getSourcePeerAddress();
                // The server's reply carries the assigned port under LOCAL_PORT_KEY. It becomes
                // the listen port of the source address and the remote port of the target address;
                // for a client-only caller this is the generated negative port.
                PeerAddress newSource = new PeerAddress(oldSource.getRemoteHost(), oldSource.getRemotePort(),
                        properties.getProperty(LOCAL_PORT_KEY));

                PeerAddress oldTarget = message.getTargetPeerAddress();
                PeerAddress newTarget = new PeerAddress(oldTarget.getRemoteHost(), properties.getProperty(LOCAL_PORT_KEY),
                        oldTarget.getListenPort());

                peer.init(newSource, newTarget, configurationProperties);
                return Integer.parseInt(peer.getLocalPeerAddress().getListenPort());
            }
            catch (Exception e) {
                if (isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                    event.set("exception", e);
                    event.set("message", message.getId());
                    logConnectionEvent(event);
                }
                IOException ioe = new IOException("The peer could not be configured: " + message.getId());
                ioe.initCause(e);
                throw ioe;
            }
        }
        return 0; //shouldn't happen - if on client side, we're only here because we have a listen port
    }

    /**
     * Sends a shutdown notice to every peer that has a listener, then shuts each peer down. After
     * that it stops the timeout monitor and tells the local handler.
     */
    private final void shutdownServer(Message message) {
        message.setOperation(Message.OPERATION_SERVER_SHUTDOWN);
        message.setMode(Message.MODE_ASYNCHRONOUS);
        PeerAddress peerAddress;
        // The loop runs over a copy of the keys, so the table may change while peers shut down.
        Object objects[] = m_connectionPeers.keySet().toArray();
        ConnectionPeer peer;
        String target;
        int length = objects.length;
        for (int i = 0; i < length; i++) {
            peerAddress = (PeerAddress) objects[i];
            target = peerAddress.getListenPort();
            peer = (ConnectionPeer) m_connectionPeers.get(peerAddress);
            message.setTargetPeerAddress(peer.getRemotePeerAddress());
            try {
                // Placeholder and client-only keys carry a negative listen port, and their peers
                // are shut down without being sent the notice.
                if (!target.startsWith("-")) {
                    // Don't bother trying this with a client-only, which has no socket listener.
                    peer.sendMessage(message);  //send shutdown message
                }
            }
            catch (TLIOException oe) { //ignore
            }
            peer.shutdown(); //now shutdown, whether or not the message could be sent.
        }
        m_timeoutMonitor.shutDown();
        try {
            notifyMessageHandlers(message);  //notify local observers
        }
        catch (NoHandlerException nhe) { /*do nothing*/ }
    }

    /**
     * Opens a short-lived handshake socket to the configured server and exchanges one message
     * pair, returning the server's reply. There are up to six attempts, five seconds apart, before
     * an UnreachableHostException is raised wrapped in a TLIOException.
     */
    private final Message connectToServer(Properties props) throws IOException {

        if (isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
            event.set("message", new StringBuffer().append("Connecting to server ").append(props).toString());
            logConnectionEvent(event);
        }

        String localPort = props.getProperty(LOCAL_PORT_KEY);
        String remotePort = props.getProperty(REMOTE_PORT_KEY);
        String remoteHost = IPMapper.mapHostName(props.getProperty(REMOTE_HOST_KEY));
        PeerAddress remotePeerAddress = new PeerAddress(remoteHost, remotePort, localPort);
        UnreachableHostException uhe = null;

        // Refused when the target is one of this process's own peer addresses, or whenever the
        // process is a server; both cases throw at once without retrying.
        if (!m_peerAddresses.contains(remotePeerAddress) && //
                !isServer()) {

            short retryCount = -1;

            // retryCount goes from -1 to 0 on the first check, so attempts run with counts 0
            // through 5, six in all, and the last failure sets uhe.
            while (retryCount++ < MAX_RETRIES) {
                Connection handshakeWriter = null;
                try {

                    Socket handshakeSocket = new Socket(remoteHost, Integer.parseInt(remotePort));
                    // Insist on sending large messages immediately
                    handshakeSocket.setTcpNoDelay(true);

                    handshakeWriter = new Connection(handshakeSocket, (short) 2);

                    // Create source peer address.
                    String localHost = handshakeSocket.getLocalAddress().getHostAddress();
                    // The source address uses the socket's local IP, so the server sees the
                    // interface actually used for the connection.
                    PeerAddress sourcePeerAddress = new PeerAddress(localHost, localPort, remotePort);

                    //Start socket listener if it hasn't been started already

                    if (Integer.parseInt(localPort) >= 0) {
                        // A socket listener is started only for a real listen port; client-only
                        // callers rely on the server assigning a negative bound port.
                        SocketListener.getSocketListener(props);
                    }

                    String msgId = new StringBuffer().append(createId()).append('@').append(sourcePeerAddress).toString();
                    Message message = new Message(msgId, remotePeerAddress, sourcePeerAddress, props);
                    message.setOperation(Message.OPERATION_HANDSHAKE);

                    ObjectOutputStream out = handshakeWriter.getObjectOutputStream();
                    ObjectInputStream in = handshakeWriter.getObjectInputStream();

                    out.writeObject(message);
                    out.flush();
                    // Reset clears the stream's table of already-written objects, so later writes
                    // on the stream do not refer back to this message.
                    out.reset();
                    Message responseMessage = (Message) in.readObject();

                    if (isLoggingEnabled(LogEvent.DEBUG)) {
                        LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                        event.set("message", "Handshake completed.");
                        logConnectionEvent(event);
                    }

                    return responseMessage;

                } catch (Exception e) {

                    if (isLoggingEnabled(LogEvent.ERROR)) {
                        LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                        event.set("exception", e);
                        event.set("message", new StringBuffer().append("Handshake failed, retry ").append(retryCount).toString());
                        logConnectionEvent(event);
                    }

                    try {

                        // The delay also runs after the final failure, so a host that stays
                        // unreachable costs about thirty seconds before the exception.
                        Thread.sleep(RETRY_DELAY);

                    } catch (InterruptedException ie) {
                        // ignore
                    }

                    if (retryCount == MAX_RETRIES) {

                        if (isLoggingEnabled(LogEvent.ERROR)) {
                            LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                            event.set("exception", e);
                            logConnectionEvent(event);
                        }
                        uhe = new UnreachableHostException(e);

                    } else if (isLoggingEnabled(LogEvent.WARN)) {
                        LogEvent event = LogEvent.WARN.newFor(getConnectionLogListener());
                        event.set("exception", e);
                        logConnectionEvent(event);
                    }
                } finally {
                    if (handshakeWriter != null) {
                        // The handshake socket is closed after every attempt, successful or not;
                        // later traffic uses the peer's own connections.
                        handshakeWriter.closeSocket();
                    }
                }
            }

        } else {
            throw new IOException("Circular connection detected to " + remotePeerAddress);
        }

        TLIOException tlioe = new TLIOException(uhe);
        uhe.promote();
        throw tlioe;
    }

    public int getPort() {
        return m_port;
    }

    /**
     * Sets the process-wide stream timeout, the maximum concrete data length and the last bound
     * port from one property set. Unparseable values are logged and skipped, and the latest
     * configuration wins.
     */
    private static final void setGlobalParameters(Properties properties) {

        // containsKey sees only keys stored directly in this table, not values that are reachable
        // only through a Properties defaults chain.
        if (properties.containsKey(TIMEOUT_KEY)) {
            try {
                long newTimeout = Long.parseLong(properties.getProperty(TIMEOUT_KEY));
                ManagedInputStream.setTimeoutLength(newTimeout);
                ManagedOutputStream.setTimeoutLength(newTimeout);
            } catch (Exception e) {
                if (isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                    event.set("exception", e);
                    logConnectionEvent(event);
                }
            }
        }

        if (properties.containsKey(MAX_CONCRETE_KEY)) {
            try {
                int newMaxConcrete = Integer.parseInt(properties.getProperty(MAX_CONCRETE_KEY));
                Message.setMaxConcreteDataLength(newMaxConcrete);
            } catch (Exception e) {
                if (isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                    event.set("exception", e);
                    logConnectionEvent(event);
                }
            }
        }

        // Overwritten on every call, even with null when the properties have no "port" key.
        m_lastBoundListenPort = properties.getProperty("port");

    }

    /**
     * The result falls back to the defaults table for absent keys. Every key in the source must be
     * a String, or the cast fails.
     */
    private static final Properties copyWithDefaults(Properties source, Properties defaults) {
        Properties properties = new Properties(defaults);
        Enumeration i = source.keys();
        while (i.hasMoreElements()) {
            String key = (String) i.nextElement();
            properties.setProperty(key, source.getProperty(key));
        }
        return properties;
    }

    private static int m_id = ConnectionManager.ID_START_VALUE;
    private final static Object MUTEX = new Object();
    /**
     * First call returns "-1026". After Integer.MAX_VALUE the counter restarts at 1025, so the
     * next id is "-1025".
     */
    private static final int ID_START_VALUE = 1025;

    /**
     * Generated ports are negative strings, which the rest of the class reads as client-only:
     * parseInt gives less than zero and startsWith("-") matches.
     */
    private static final synchronized String generateUniqueBoundListenPort() {
        String idAsString;
        StringBuffer stringBuffer = new StringBuffer();

        synchronized (MUTEX) {
            m_id = (m_id == Integer.MAX_VALUE) ? ID_START_VALUE : ++m_id;
            idAsString = Integer.toString(m_id);
        }
        stringBuffer.append("-");
        stringBuffer.append(idAsString);
        return stringBuffer.toString();
    }

    /**
     * Baseline values layered under primary configuration only: capacity 5 to 50, idle time and
     * connection timeout 300000 ms.
     */
    private static final Properties getDefaults() {
        Properties p = new Properties();

        p.setProperty(MIN_CAPACITY_KEY, "5");
        p.setProperty(MAX_CAPACITY_KEY, "50");
        p.setProperty(MAX_IDLE_TIME_KEY, "300000");
        p.setProperty(TIMEOUT_KEY, "300000");
        p.setProperty(MAX_CONCRETE_KEY, "16374");

        return p;
    }

    /**
     * Works on a clone, so the caller's properties are unchanged. Each of the four keys set to
     * "UNLIMITED", in any case, becomes the largest value of its numeric type.
     */
    private static final ConfigurationProperties processProperties(ConfigurationProperties rawProperties) {

        ConfigurationProperties processedProperties = (ConfigurationProperties) rawProperties.clone();

        String maxPoolSizeString = rawProperties.getProperty(MAX_CAPACITY_KEY);

        if (UNLIMITED.equalsIgnoreCase(maxPoolSizeString)) {

            processedProperties.setProperty(MAX_CAPACITY_KEY, String.valueOf(Integer.MAX_VALUE));
        }

        String maxIdleTimeString = rawProperties.getProperty(MAX_IDLE_TIME_KEY);

        if (UNLIMITED.equalsIgnoreCase(maxIdleTimeString)) {

            processedProperties.setProperty(MAX_IDLE_TIME_KEY, String.valueOf(Long.MAX_VALUE));
        }

        String maxTimeOutString = rawProperties.getProperty(TIMEOUT_KEY);

        if (UNLIMITED.equalsIgnoreCase(maxTimeOutString)) {

            processedProperties.setProperty(TIMEOUT_KEY, String.valueOf(Long.MAX_VALUE));
        }

        String maxConcreteString = rawProperties.getProperty(MAX_CONCRETE_KEY);

        if (UNLIMITED.equalsIgnoreCase(maxConcreteString)) {

            processedProperties.setProperty(MAX_CONCRETE_KEY, String.valueOf(Integer.MAX_VALUE));
        }

        return processedProperties;
    }

    /**
     * Re-applies an updated configuration entry through the same path as initial setup, logging
     * any failure instead of throwing it to the naming service.
     */
    private final class ConnectionConfigurationListener implements ObjectChangeListener {
        /**
         * Called when a connection property has changed.  This method will reconfigure the
         * corresponding connection with the updated properties.
         * 
         * @param evt A <code>NamingEvent</code> containing name of configuration instance and
         * instance itself.
         */
        public void objectChanged(NamingEvent evt) {
            Binding binding = evt.getNewBinding();
            // The new binding is expected to hold ConfigurationProperties; its instance id decides
            // between the primary and secondary setup.
            ConfigurationProperties connectionProperties = (ConfigurationProperties) binding.getObject();
            try {
                configure(connectionProperties);
            } catch (Exception e) {
                if (isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                    event.set("exception", e);
                    logConnectionEvent(event);
                }
            }
        }

        public void namingExceptionThrown(NamingExceptionEvent evt) {
            // All we want is an update on changes.
        }
    }
}
