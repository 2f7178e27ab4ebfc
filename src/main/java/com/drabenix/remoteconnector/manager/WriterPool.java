/*
 * Pools writer Connections to one remote host and port. createContent opens a socket, sends an
 * ESTABLISH message and reads the reply; an ESTABLISH_FAILED reply becomes a
 * ServerAtCapacityException. getWriter checks a connection out and records it under a message id
 * in m_writersInUse, and releaseWriter or expireContent remove that record. setConnectionInfo must
 * supply the host, port and owner before connections can be created. setIdleFlag(true) drops the
 * minimum capacity to zero, invalidates the contents and clears the map, and createContent refuses
 * while the pool is idle.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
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

public final class WriterPool extends BaseObjectPool
{
    private static final ConnectionManager m_connectionManager;
    private String m_remoteHost;
    private int m_remotePort;
    private PeerAddress m_remotePeerAddress;
    /**
     * Maps message ids to checked-out connections. Every access locks the map itself, because
     * checkout, release and expiry can run on different threads.
     */
    private final Map m_writersInUse;
    private boolean m_isIdle;
    private ConnectionPeer m_owner;
    /**
     * Holds the minimum capacity saved when going idle, restored by setIdleFlag(false).
     */
    private int m_originalMinimumCapacity;
    /**
     * Whether a checkout has succeeded since the last failure. It decides whether a pool failure
     * is reported as a lost connection or as an unreachable host.
     */
    private boolean m_hasEstablished;
    
    public WriterPool()
    {
        m_writersInUse = new HashMap();
    }
    
    /**
     * Creates one writer by a blocking handshake: the ESTABLISH message is written, then the reply
     * is read on the same connection. On any failure the socket is closed before the exception is
     * wrapped.
     */
    protected Object createContent() throws PoolException
    {           
        if (isIdle() == false) {
            Connection newConn = null;
            try {
                Socket socket = new Socket(m_remoteHost, m_remotePort);
                newConn = new Connection(socket, Connection.WRITER);
                newConn.setOwner(m_owner);
                Message message = m_connectionManager.createMessage(m_remotePeerAddress, null);
                message.setOperation(Message.OPERATION_ESTABLISH);
                ObjectOutputStream out = newConn.getObjectOutputStream(); 
                out.writeObject(message);        
                ObjectInputStream in = newConn.getObjectInputStream(); 
                // Blocks until the server answers the establish message.
                Message response = (Message) in.readObject();
                
                if (response.getOperation() == Message.OPERATION_ESTABLISH_FAILED) {
                // Server is at capacity
                    newConn.closeSocket();
                    throw new ServerAtCapacityException(new ConnectException(
                        "The connection capacity has been reached on the server"));
                }
                newConn.resetRefCount();
                return newConn;
            } 
            catch (ClassNotFoundException e) {
                // A ClassNotFoundException can only come from readObject, so newConn is already
                // set here.
                newConn.closeSocket();
                throw new CreateContentException(e);
            }
            catch (IOException ioe) {
                if (newConn != null)
                    newConn.closeSocket();
                throw new CreateContentException(ioe);
            }                
        } 
        else {
            throw new PoolIdleException();
        }
    }
        
    /**
     * Only connections that are not closed are handed out again.
     */
    protected boolean validateContent(Object content) 
    {
        return (!((Connection) content).isClosed());
    }
    
    /**
     * Returned contents are reused as they are, with no per-checkout reset.
     */
    protected void resetContent(Object content) throws PoolException {}

    /**
     * Checks a connection out and records it under messageId. A second checkout for the same id
     * replaces the earlier map entry. Capacity errors pass through unchanged, and other pool
     * errors are wrapped in a TLIOException.
     */
    public final Connection getWriter(String messageId) throws TLIOException, ServerAtCapacityException
    {       
        try {            
            Connection connection = (Connection) checkout();
            m_hasEstablished = true;
            synchronized(m_writersInUse) {            
                m_writersInUse.put(messageId, connection);
            }
            connection.incrementReuseCount();          
            return connection;
        }
        catch(ServerAtCapacityException e) {
            throw e;
        }
        catch(PoolException pe) {

            // After a success, the first failure is reported as a lost connection, and the flag is
            // cleared, so further failures are reported as an unreachable host until a checkout
            // succeeds again.
            if (m_hasEstablished) {
                m_hasEstablished = false;
                
                LostConnectionException lce = new LostConnectionException(pe);
                TLIOException tlioe = new TLIOException(lce);
                lce.promote();
                throw tlioe;
            }
            else {
                UnreachableHostException uhe = new UnreachableHostException(pe);
                TLIOException tlioe = new TLIOException(uhe);
                uhe.promote();
                throw tlioe;
            }
        }
    }
    
    public final void releaseWriter(Connection writer) throws PoolException
    {
        synchronized(m_writersInUse) {
            // Removing through values() drops only the first entry mapped to this writer.
            m_writersInUse.values().remove(writer);
        }
         
        // Close the socket of a connection that has been reused too often.
        if (writer.getReuseCount() > 500) {            
            // For example, a writer with a reuse count of 501 has its socket closed and is then
            // checked in.
            writer.closeSocket();
        }
        checkin(writer);
    }

    /**
     * Accepts either a Connection or the message id it was checked out for, removes the record in
     * both cases, and closes the connection only when one was found and it is still open.
     */
    protected void expireContent(Object object) throws PoolException
    {        
        Connection connection;
        
        if (object instanceof Connection) {
            // The content object is the connection itself.
            connection = (Connection) object;
            synchronized(m_writersInUse) {
                m_writersInUse.values().remove(connection);
            }
        }
        else {
            // The content object is the message id the writer was 
            // checked out for, so remove it from m_writersInUse map.
            synchronized(m_writersInUse) {
                // An unknown id yields null, and then nothing is closed.
                connection = (Connection) m_writersInUse.remove(object);
            }
        }        
        try {
            // Expire writer
            if (connection != null && connection.isClosed() == false) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                    LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
                    String message = "Connection expired: conn=" + connection;
                    event.set("message", message);
                    ConnectionManager.logConnectionEvent(event);
                }
                connection.close();
            }
        } 
        catch(ClassCastException cce) {
            throw new ExpireContentException();
        }        
    }

    /**
     * The asserts hold only when assertions are enabled. If the host mapping throws, the error is
     * logged and the previous host, port and address stay in place, but the owner is still set.
     */
    public final void setConnectionInfo(String remoteHost, int remotePort, int listenPort, ConnectionPeer owner)
    {
        assert remoteHost != null : "Remote host cannot be null";
        assert remotePort > 0 : "Remote port must be greater than zero";
        
        try {
            m_remoteHost = IPMapper.mapHostName(remoteHost);
            m_remotePort = remotePort;
            m_remotePeerAddress = new PeerAddress(m_remoteHost, 
                Integer.toString(m_remotePort), Integer.toString(listenPort));
        }
        catch (Exception e) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
                event.set("message", e.getMessage());
                event.set("exception", e);
                ConnectionManager.logConnectionEvent(event);
            }
        }
        m_owner = owner;
    }

    /**
     * Clears only the host and port; the peer address and owner are kept.
     */
    public final void reset()
    {
        m_remoteHost = null;
        m_remotePort = 0;
    }
    
    public final boolean isIdle()
    {
        return m_isIdle;
    }

    /**
     * Going idle saves the current minimum capacity before lowering it to zero, so
     * setIdleFlag(false) can restore it.
     */
    public final void setIdleFlag(boolean isIdle)
    {
        if (isIdle) {
            m_originalMinimumCapacity = getMinimumCapacity();
            setMinimumCapacity(0);
            invalidateContent();
            synchronized(m_writersInUse) {
                m_writersInUse.clear();
            }
        }
        else {
            setMinimumCapacity(m_originalMinimumCapacity);
        }
        m_isIdle = isIdle;
    }
    
    static {
        //$JVCC-NCS$
        m_connectionManager = ConnectionManager.getConnectionManager();
    }

}
