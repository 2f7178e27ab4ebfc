package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.StreamTerminator;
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
 * <p/>
 * Asynchronous socket listener.  The SocketListener listens to a specified port
 * for socket connection accepts.  Once a socket connection is accepted,
 * the listener starts a reading thread on this connection by associating it
 * with a ConnectionPeer.
 *
 * @see ConnectionPeer#startReading
 */

public final class SocketListener implements Runnable
{

    private final int m_listenPort;
    private boolean m_isListening = true;
    private final ServerSocket m_serverSocket;
    private Thread m_listenerThread;

    private short m_refCount;

    private final static HashMap m_listeners = new HashMap();

    private static final ConnectionManager m_connectionManager = ConnectionManager.getConnectionManager();

    private final Map m_pendingConnections = new HashMap();

    private final Map m_pendingTasks = new HashMap();

    private SocketListener( Integer port, Properties props ) throws IOException
    {
        m_listenPort = port;
        m_refCount = 1;  // The constructor is the first registered reference.

        m_serverSocket = new ConfigurableServerSocket( props ).getImpl();

        if ( m_serverSocket != null )
        {
            m_listenerThread = new Thread( this );
            m_listenerThread.setDaemon( true );
            m_listenerThread.start();
        }
    }

    protected static final SocketListener getSocketListener( Properties props ) throws IOException
    {
        Integer port = new Integer( props.getProperty( "port" ) );

        synchronized ( m_listeners )
        {
            if ( m_listeners.containsKey( port ) )
            {
                SocketListener listener = (SocketListener) m_listeners.get( port );
                listener.incrementRefCount();
                return listener;
            }
            SocketListener listener = new SocketListener( port, props );
            m_listeners.put( port, listener );
            return listener;
        }
    }

    /**
     * Sleeps until a connection is received.  Once a connection arrives, it
     * is matched with a ConnectionPeer and read begins by starting a read
     * task.
     */
    public void run()
    {
        Thread.currentThread().setName( new StringBuffer( "SocketListener :" ).append( m_serverSocket.getLocalPort() ).toString() );
        while ( m_isListening )
        {

            Object object = null;

            Connection conn = null;

            try
            {
                // Block until connection then accept.
                Socket socket = m_serverSocket.accept();

                // The first message must come within the connection timeout, so a silent
                // client does not hold up this thread.
                socket.setSoTimeout( (int) Math.min( Math.max( ManagedInputStream.READ_TIMEOUT_LENGTH, 0L ), Integer.MAX_VALUE ) );

                // Create a connection instance for the new socket.
                conn = new Connection( socket, Connection.READER );

                ObjectInputStream in = conn.getObjectInputStream();

                // We MUST receive a message to proceed.
                object = in.readObject();

                // No timeout on this socket once the first message is in.
                conn.setSO_Timeout( 0 );

                Message message = ( Message ) object;

                if ( message.getOperation() == Message.OPERATION_HANDSHAKE )
                {
                    // The handshake is initially provided by the peer.
                    Message returnMessage = m_connectionManager.handshake( message );

                    if ( returnMessage != null )
                    {
                        ObjectOutputStream out = conn.getObjectOutputStream();
                        out.writeObject( returnMessage );
                        out.flush();
                        out.reset();
                    }
                }

                PeerAddress peerAddress = message.getSourcePeerAddress();

                synchronized ( this )
                {
                    // Get the ConnectionPeer managing this peer.
                    ConnectionPeer peer = m_connectionManager.getPeer( peerAddress );
                    if ( null == peer )
                    {
                        PeerAddress pa = message.getTargetPeerAddress();
                        peer = m_connectionManager.getPeer( pa );
                    }

                    conn.setOwner( peer );

                    if ( message.getOperation() == Message.OPERATION_HANDSHAKE )
                    {
                        // That's it--we're done here
                        continue;
                    }

                    ReadTask task = new ReadTask( conn, peer );

                    task.setInitialMessage( message );

                    if ( peer == null && !ConnectionManager.isServer() )
                    {


                        // A JVM instance operating as a client cannot assign a worker thread to
                        // the new connection.  Keep the connection and task pending until
                        // a peer is available.

                        String key = new StringBuffer().append( message.getTargetPeerAddress() ).append( message.getId() ).toString();
                        m_pendingConnections.put( key, conn );
                        m_pendingTasks.put( key, task );
                    }
                    else
                    {
                        if ( peer == null )
                        {
                            // Unknown peer: request a handshake first, then reset the
                            // peer reference and prepare for a thread.
                            m_connectionManager.handshake( message );
                            message.removeMessageObject();
                            peer = m_connectionManager.getPeer( message.getSourcePeerAddress() );

                            // Create a StreamTerminator instance and add it to the queue.
                            StreamTerminator terminator = new StreamTerminator(
                                    peer.getMinimumConnections(),
                                    peer.getMaximumConnections(),
                                    Message.MAX_CONCRETE_DATA_LENGTH,
                                    ManagedInputStream.READ_TIMEOUT_LENGTH,
                                    0,
                                    peer.getMaxConnectionIdleTime() );

                            ConnectionManager.addUpdatingStreamTerminator(
                                    peer.getRemotePeerAddress(), terminator );
                        }

                        // Upon successful reading of the above message, allow
                        // the ConnectionPeer to accept the new connection.

                        ObjectOutputStream objectOut = conn.getObjectOutputStream();

                        if ( peer.canCreateThread() )
                        {

                            // Echo the message back, reset this connection and
                            // start a worker thread to tend to this connection.
                            objectOut.writeObject( message );
                            objectOut.flush();
                            objectOut.reset();

                            conn.resetRefCount();

                            peer.startReading( conn, task );
                        }
                        else
                        {
                            // No further reader thread is allowed for this peer.
                            // Message the peer and close the socket.
                            message.setOperation( Message.OPERATION_ESTABLISH_FAILED );

                            ObjectOutputStream out = conn.getObjectOutputStream();
                            out.writeObject( message );
                            out.flush();
                            out.reset();

                            conn.closeSocket();
                        }
                    }
                } // end synchronized
            }
            catch ( ClassCastException cce )
            {
                if ( (object instanceof Long) && conn.isConnectionLocal() )
                {
                    // The client is asking for a shutdown.  Communicate this to the ConnectionManager.
                    m_connectionManager.shutdown();
                    m_isListening = false;
                }
                else
                {
                    if ( ConnectionManager.isLoggingEnabled( LogEvent.ERROR ) )
                    {
                        LogEvent event = LogEvent.ERROR.newFor( ConnectionManager.getConnectionLogListener() );
                        event.set( "exception", cce );
                        ConnectionManager.logConnectionEvent( event );
                    }
                }
            }
            // Catch anything that the various methods failed to handle.
            catch ( Throwable t )
            {
                if ( ConnectionManager.isLoggingEnabled( LogEvent.ERROR ) )
                {
                    LogEvent event = LogEvent.ERROR.newFor( ConnectionManager.getConnectionLogListener() );
                    event.set( "exception", t );
                    ConnectionManager.logConnectionEvent( event );
                }
                if ( conn != null )
                    conn.close();
            }
        }
    }

    public void stopListening()
    {
        m_refCount--;

        if ( m_refCount == 0 )
        {
            m_isListening = false;
            try
            {
                m_listeners.remove( Integer.valueOf( m_listenPort ) );
                m_serverSocket.close();
            }
            catch ( Exception e )
            {
                if ( ConnectionManager.isLoggingEnabled( LogEvent.ERROR ) )
                {
                    LogEvent event = LogEvent.ERROR.newFor( ConnectionManager.getConnectionLogListener() );
                    event.set( "exception", e );
                    event.set( "message", e.getMessage() );
                    ConnectionManager.logConnectionEvent( event );
                }
            }
        }
    }

    protected final int getReferenceCount()
    {
        return m_refCount;
    }

    protected final synchronized void incrementRefCount()
    {
        m_refCount++;
    }

    protected final synchronized void decrementRefCount()
    {
        m_refCount--;
    }

    /**
     * Finds already established connections that reference the PeerAddress
     * provided.   If found, those connections are associated with the
     * ConnectionPeer provided and a reader thread started upon each.
     *
     * @param peerAddress to match the pending connection key
     * @param peer new ConnectionPeer to associate with the connection and task
     */
    final void executePending( PeerAddress peerAddress, ConnectionPeer peer )
    {
        synchronized ( this )
        {
            String key;
            for ( Iterator it = m_pendingConnections.keySet().iterator(); it.hasNext(); )
            {
                key = (String) it.next();
                if ( key.startsWith( peerAddress.getRemoteHost() ) )
                {
                    Connection connection = ( Connection ) m_pendingConnections.get( key );
                    it.remove();
                    connection.setOwner( peer );
                    ReadTask task = (ReadTask) m_pendingTasks.get( key );
                    task.setOwner( peer );
                    peer.bumpReaderCount();
                    peer.startReading( connection, task );
                }
            }
        }
    }

    public String toString()
    {
        return ( new StringBuffer().append( "SocketListener " ).append( m_listenPort ).toString() );
    }
}
