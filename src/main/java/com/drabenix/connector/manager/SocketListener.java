/*
 * Accepts socket connections on a configured port and hands each one to a ConnectionPeer through a
 * ReadTask. One listener exists per port, kept in a static map and shared by reference count:
 * getSocketListener creates or reuses it, and stopListening closes the server socket only when the
 * count falls to zero. The daemon listener thread reads the first Message from each new socket,
 * answers handshakes, and finds the owning peer by source address, then by target address. It then
 * starts a reader on that peer, parks the connection and task until the peer exists, or refuses
 * the connection. executePending later drains the parked entries, and MUTEX keeps it from running
 * while run is adding to them.
 */
package com.drabenix.connector.manager;

import com.drabenix.remoteconnector.manager.ConfigurableServerSocket;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class provides connection listening functionality.
 */
public final class SocketListener implements Runnable {

    private static final ConnectionManager m_connectionManager = ConnectionManager
            .getConnectionManager();

    /**
     * Maps an Integer port to its listener; getSocketListener locks on this map so lookup and
     * insertion happen as one step.
     */
    private static final HashMap m_listeners = new HashMap();
    /**
     * Serializes peer lookup and pending-map updates in run with the draining in executePending.
     */
    private static final Object MUTEX = new Object();
    private final int m_listenPort;

    private boolean m_isListening = true;

    private final ServerSocket m_serverSocket;

    private Thread m_listenerThread;

    /**
     * Number of callers that obtained this listener; it starts at 1 for the caller that created
     * it.
     */
    private short m_refCount;

    /**
     * Both maps share keys built from the target peer address string followed by the message id,
     * so a parked Connection and its ReadTask are found under the same key.
     */
    private final Map m_pendingConnections = new HashMap();
    private final Map m_pendingTasks = new HashMap();

    private SocketListener(Integer portKey, Properties props)
        throws IOException {
        m_listenPort = portKey.intValue();
        m_refCount = 1;
        // A null server socket leaves this listener without a thread, so nothing is accepted on
        // the port.
        m_serverSocket = new ConfigurableServerSocket(props).getImpl();
        if (m_serverSocket != null) {
            m_listenerThread = new Thread(this);
            // As a daemon thread, the accept loop does not keep the JVM alive on its own.
            m_listenerThread.setDaemon(true);
            m_listenerThread.start();
        }
    } // SocketListener(Integer, Properties)

  /**
   * This method gets an instance of this <code>SocketListener</code> if one
   * already is running on the port specified in the specified properties, or if
   * one is not yet running it creates an instance and starts it.
   *  
   */
    protected final static SocketListener getSocketListener(Properties props)
        throws IOException {
        // A missing or non-numeric "port" property throws NumberFormatException here, before the
        // map is locked.
        Integer portKey = new Integer(props.getProperty("port"));

        synchronized (m_listeners) {
            if (m_listeners.containsKey(portKey)) {
                SocketListener listener = (SocketListener) m_listeners
                        .get(portKey);
                // A reused listener needs one more stopListening call before its socket is closed;
                // the props passed by this caller are not applied.
                listener.incrementRefCount();
                return listener;
            } else {
                SocketListener listener = new SocketListener(portKey, props);
                m_listeners.put(portKey, listener);
                return listener;
            }
        }
    } // getSocketListener(Properties)

    /**
     * This method listens for and accepts connections.
     */
    public void run() {

        Thread.currentThread().setName("SocketListener :"
                + m_serverSocket.getLocalPort());

    while (m_isListening) {
            Object object = null;
            Connection conn = null;
            try {
                Socket socket = m_serverSocket.accept();
                // The first message must come within the connection timeout, so a silent client
                // does not hold up this thread.
                socket.setSoTimeout((int) Math.min(Math.max(ManagedInputStream.READ_TIMEOUT_LENGTH, 0L), Integer.MAX_VALUE));
                socket.setTcpNoDelay(true);

                conn = new Connection(socket, (short) 1);
                
                ObjectInputStream in=conn.getObjectInputStream();
                object =  in.readObject();
                // The timeout is cleared once the first message arrives, so later reads by the
                // reader thread can block without limit.
                conn.setSO_Timeout(0);
                
                // A non-Message object throws ClassCastException, which is handled below.
                Message message = (Message) object; 
                if (message.getOperation() == Message.OPERATION_HANDSHAKE) {
                    Message returnMessage =  m_connectionManager.handshake(message);
                    if (returnMessage != null) {
                        ObjectOutputStream out=conn.getObjectOutputStream();
                        out.writeObject(returnMessage);
                        out.flush();
                        // Resetting the object stream clears its table of objects already written,
                        // so later writes send full copies instead of back-references.
                        out.reset();
                    }
                } 
                //   Make sure that this socket is still connected to the
                // correct ConnectionPeer
                PeerAddress peerAddress = message.getSourcePeerAddress();
                synchronized (MUTEX) {

                    ConnectionPeer peer = m_connectionManager
                            .getPeer(peerAddress);
                    if (null == peer) {
                        peerAddress = message.getTargetPeerAddress();
                        peer = m_connectionManager.getPeer(peerAddress);
                    }

                    conn.setOwner(peer);
                    if(message.getOperation() == Message.OPERATION_HANDSHAKE) {
                        // A handshake connection stops here with its owner set; no ReadTask is
                        // started for it.
                        continue;
                    }
                    ReadTask task = new ReadTask(conn, peer);
                    task.setInitialMessage(message);
                    
                    // On a client with no matching peer, the connection and its task are parked
                    // until executePending runs for that peer.
                    if ((peer == null)
                            && (!ConnectionManager.isServer())) {
                        //   Either there is no appropriate ConnectionPeer for
                        // reading connections yet, or there is one in the shut
                        // down process
                        String key = message.getTargetPeerAddress()
                                + message.getId();
                        m_pendingConnections.put(key, conn);
                        m_pendingTasks.put(key, task);
                        continue;
                    }
    
                    // On a server with no matching peer, the handshake registers the sender. The
                    // peer is then looked up by source address, then by the message itself, and a
                    // StreamTerminator carrying its connection limits, the read timeout, a zero
                    // reconnect timeout and its idle time is registered for it. If the peer is
                    // still null, the next calls throw, and the Throwable handler closes the
                    // connection.
                    if (peer == null) {
                        m_connectionManager.handshake(message);
                        message.removeMessageObject();
                        peer = m_connectionManager
                            .getPeer(message
                                .getSourcePeerAddress());
                        
                        if (peer == null) {
                            peer =
                                m_connectionManager.getPeer(message);
                        }
                        StreamTerminator terminator =
                            new StreamTerminator(
                                peer.getMinimumConnections(), peer
                                    .getMaximumConnections(),
                                Message.MAX_CONCRETE_DATA_LENGTH,
                                ManagedInputStream.READ_TIMEOUT_LENGTH, 0L, 
                                peer.getMaxConnectionIdleTime());
                        ConnectionManager.addUpdatingStreamTerminator(
                            peer.getRemotePeerAddress(),
                            terminator);
                    }
    
                    ObjectOutputStream objectOut = conn.getObjectOutputStream();

                    // When the peer can take another reader, the message is echoed back as
                    // acknowledgment and the connection is handed over. Otherwise the same message
                    // is sent back marked OPERATION_ESTABLISH_FAILED and the socket is closed.
                    if(peer.canCreateThread()) {
                        objectOut.writeObject(message);
                        objectOut.flush();
                        objectOut.reset();
                        conn.resetRefCount();
                        peer.startReading(conn, task);
                    } else {
                        // no reader thread available: tell the sender to hold off
                        message.setOperation(Message.OPERATION_ESTABLISH_FAILED);
                        conn.getObjectOutputStream().writeObject(message);
                        objectOut.flush();
                        objectOut.reset();
                        conn.closeSocket();
                    }
                }
            } catch (ClassCastException cce) {
                // object is assigned only after conn exists, so conn is non-null whenever object
                // is a Long.
                if ((object instanceof Long)
                        && (conn.isConnectionLocal())) {
                    //   treat this as a local shutdown notification
                    m_connectionManager.shutdown();
                    // The loop ends after a local shutdown notification.
                    m_isListening = false;
                    continue;
                }
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR
                            .newFor(ConnectionManager
                                    .getConnectionLogListener());
                    event.set("exception", cce);
                    ConnectionManager.logConnectionEvent(event);
                }
            } catch (Throwable e) {
                // Any other failure, such as a timeout on the first read or an I/O error, is
                // logged and the connection closed; the loop keeps accepting.
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR
                            .newFor(ConnectionManager
                                    .getConnectionLogListener());
                    event.set("exception", e);
                    ConnectionManager.logConnectionEvent(event);
                }
                if (conn != null) {
                    conn.close();
                }
            }
        }
    } // End: run()

    /**
     * This method typically is called from a shutdown hook to destroy all
     * connection-listening functionality.
     *  
     */
    public void stopListening() {
        decrementRefCount();
        // When the last holder releases the listener, closing the server socket makes the blocked
        // accept throw. The Throwable handler logs it with conn still null, and the loop then sees
        // m_isListening false and exits.
        if (m_refCount == 0) {
            m_isListening = false;
            try {
                // Integer keys compare by value, so this matches the key stored by
                // getSocketListener.
                m_listeners.remove(Integer.valueOf(m_listenPort));
                m_serverSocket.close();
            } catch (Exception e) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR
                            .newFor(ConnectionManager
                                    .getConnectionLogListener());

                    event.set("exception", e);
                    event.set("message", e.getMessage());
                    ConnectionManager.logConnectionEvent(event);
                }
            }
        }
    } // End: stopListening()

    protected final synchronized int getReferenceCount() {
        return m_refCount;
    } // End: getReferenceCount()

    protected final synchronized void incrementRefCount() {
        ++m_refCount;
    } // End: incrementRefCount()

    protected final synchronized void decrementRefCount() {
        --m_refCount;
    } // End: decrementRefCount()

    /**
     * This method finishes processing any connections that arrived earlier from
     * a particular ConnectionPeer
     * 
     * @param key
     *            The peer address representing the ConnectionPeer being started
     * @param peer
     *            The ConnectionPeer being started
     */
    final void executePending(PeerAddress key, ConnectionPeer peer) {

        synchronized (MUTEX) {
            Iterator it = m_pendingConnections.keySet().iterator();

            while (it.hasNext()) {
                String nextKey = (String) it.next();
                // Selects parked entries whose key begins with the remote host of the given
                // address.
                if (nextKey.startsWith(key.getRemoteHost())) {
                    Connection connection = (Connection) m_pendingConnections
                            .get(nextKey);
                    // Removing through the iterator is the safe way to drop the connection entry
                    // while iterating the key set.
                    it.remove();
                    connection.setOwner(peer);

                    ReadTask task = (ReadTask) m_pendingTasks.get(nextKey);
                    // The task was built with a null owner when it was parked, so both the
                    // connection and the task get the started peer.
                    task.setOwner(peer);
                    peer.bumpReaderCount();

                    peer.startReading(connection, task);
                }
            }
        }
    }

    /**
     * Provides the string representation of this object.
     * 
     * @return The string representation of this object.
     */
    public String toString() {
        return "SocketListener " + m_listenPort;
    }
} // End: SocketListener class
