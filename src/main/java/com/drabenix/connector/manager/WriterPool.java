package com.drabenix.connector.manager;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.error.pool.ExpireContentException;
import com.drabenix.error.pool.PoolIdleException;
import com.drabenix.error.pool.ServerAtCapacityException;
import com.drabenix.error.system.LostConnectionException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.npool.BaseObjectPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The writer pool.
 *
 */
public final class WriterPool extends BaseObjectPool
{

    private String m_remoteHost;
    private int m_remotePort;
    private ConnectionPeer m_owner;
    private static final ConnectionManager m_connectionManager = ConnectionManager.getConnectionManager();
    private PeerAddress m_remotePeerAddress;
    private final Map m_writersInUse;
    private boolean m_isIdle;
    private int m_originalMinimumCapacity;
    private boolean m_hasEstablished;


    /**
     * Constructor.
     */
    public WriterPool()
    {
        m_writersInUse = new HashMap();
    }//end of constructor


    /**
     * Create a connection.
     *
     * @return
     *      a Connection object.
     * @exception PoolException
     *      if it goes wrong.
     */
    protected Object createContent()
        throws PoolException
    {
        if (!isIdle()) {
            Connection newConn = null;
            try {
                Socket socket = new Socket(m_remoteHost, m_remotePort);
                socket.setTcpNoDelay(true);
                newConn = new Connection(socket, (short) 2);
                newConn.setOwner(m_owner);
                // send open write message
                Message message = m_connectionManager.createMessage(m_remotePeerAddress, null);
                message.setOperation(Message.OPERATION_ESTABLISH);
                ObjectOutputStream out = newConn.getObjectOutputStream();
                out.writeObject(message);
                ObjectInputStream in = newConn.getObjectInputStream();
                Message response = (Message)in.readObject();
                if (response.getOperation() == Message.OPERATION_ESTABLISH_FAILED) {
                    newConn.closeSocket();
                    throw new ServerAtCapacityException(new ConnectException("The connection capacity has been reached on the server"));
                }
                newConn.resetRefCount();
                return newConn;
            } catch (ClassNotFoundException e) {
                newConn.closeSocket();
                throw new CreateContentException(e);
            } catch (IOException ioe) {
                if (newConn != null) {
                    newConn.closeSocket();
                }
                throw new CreateContentException(ioe);
            }
        }
        throw new PoolIdleException();
    }//end of createContent


    /**
     * Validate a connection.
     *
     * @param content
     *      the content to check.
     * @return
     *      true if it's a valid connection.
     */
    protected boolean validateContent(Object content)
    {
        return !((Connection)content).isClosed();
    }//end of validateContent


    /**
     * Reset the connection. Does nothing.
     *
     * @param content is the content to reset.
     */
    protected void resetContent(Object content)
        throws PoolException
    {
    }//end of resetContent


    /**
     * Get a writer.
     *
     * @param messageId
     *      is the message id.
     * @return
     *      a Connection.
     * @exception TLIOException
     *      if it goes wrong.
     */
    public final Connection getWriter(String messageId)
        throws TLIOException, ServerAtCapacityException
    {
        try {
            Connection connection = (Connection)checkout();
            m_hasEstablished = true;
            synchronized (m_writersInUse) {
                m_writersInUse.put(messageId, connection);
            }
            connection.incrementReuseCount();
            return connection;
        } catch (ServerAtCapacityException e) {
            throw e;
        } catch (PoolException pe) {
            if (m_hasEstablished) {		
                m_hasEstablished = false;
                LostConnectionException lce = new LostConnectionException(pe);
                TLIOException tlioe = new TLIOException(lce);
                lce.promote();
                throw tlioe;
            }	
            UnreachableHostException uhe = new UnreachableHostException(pe);
            TLIOException tlioe = new TLIOException(uhe);
            uhe.promote();
            throw tlioe;
        }
    }//end of getWriter


    /**
     * Release a connection.
     *
     * @param writer
     *      the connection to return to the pool.
     * @exception PoolException
     *      if the checkin fails.
     */
    public final void releaseWriter(Connection writer)
        throws PoolException
    {
        synchronized (m_writersInUse) {
            m_writersInUse.values().remove(writer);
        }
        if (writer.getReuseCount() > 500) {
            writer.closeSocket();
        }
        checkin(writer);
    }//end of releaseWriter


    /**
     * Expire a connection.
     *
     * @param object
     *      a Connection, or the message id it was checked out for.
     * @exception PoolException
     *      if the content cannot be expired.
     */
    protected void expireContent(Object object)
        throws PoolException
    {
        Connection connection;
        if (object instanceof Connection) {
            connection = (Connection)object;
            synchronized (m_writersInUse) {
                m_writersInUse.values().remove(connection);
            }
        } else {
            synchronized (m_writersInUse) {
                connection = (Connection)m_writersInUse.remove(object);
            }
        }
        try {
            if ((connection != null) && !connection.isClosed()) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                    LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
                    String message = new StringBuffer().append("Connection expired: conn=")
                                                       .append(connection).toString();
                    event.set("message", message);
                    ConnectionManager.logConnectionEvent(event);
                }
                connection.close();
            }
        } catch (ClassCastException cce) {
            throw new ExpireContentException();
        }
    }//end of expireContent


    /**
     * Set the connection info.
     *
     * @param remoteHost
     *      is the host of the remote connection server.
     * @param remotePort
     *      is the port of the remote connection server.
     * @param listenPort
     *      is the port on which this server listens.
     * @param owner
     *      is the owner of the created connections.
     */
    public final void setConnectionInfo(String remoteHost, int remotePort, int listenPort, ConnectionPeer owner)
    {
        assert remoteHost != null : "Remote host cannot be null";
        assert remotePort > 0 : "Remote port must be greater than zero";
        try {
            m_remoteHost = IPMapper.mapHostName(remoteHost);
            m_remotePort = remotePort;
            m_remotePeerAddress = new PeerAddress(m_remoteHost, Integer.toString(m_remotePort), Integer.toString(listenPort));
        } catch (Exception e) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
                event.set("message", e.getMessage());
                event.set("exception", e);
                ConnectionManager.logConnectionEvent(event);
            }
        }
        m_owner = owner;
    }//end of setConnectionInfo


    /**
     * Reset the connection info.
     */
    public final void reset()
    {
        m_remoteHost = null;
        m_remotePort = 0;
    }//end of reset


    public final boolean isIdle()
    {
        return m_isIdle;
    }//end of isIdle


    public final void setIdleFlag(boolean isIdle)
    {
        if (isIdle) {
            m_originalMinimumCapacity = getMinimumCapacity();
            setMinimumCapacity(0);
            invalidateContent();
            synchronized (m_writersInUse) {
                m_writersInUse.clear();
            }
        } else {
            setMinimumCapacity(m_originalMinimumCapacity);
        }
        m_isIdle = isIdle;
    }//end of setIdleFlag

}
