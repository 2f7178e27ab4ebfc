package com.drabenix.connector.manager;

import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A socket connection to a peer, owned by a ConnectionPeer.
 * Its type is 1 for a reader and 2 for a writer.
 */
public final class Connection
{

    private final Socket m_socket;
    private final short m_type;
    private final String m_info;
    private final boolean m_isConnectionLocal;
    private ConnectionPeer m_owner;
    private ObjectInputStream m_objectIn;
    private ObjectOutputStream m_objectOut;
    // Streams handed out and not yet released; at zero the owner gets the connection back.
    private int m_streamRefCount;
    private boolean m_isClosed;
    private int m_reuseCounter;


    /**
     * Constructor. Opens the object streams: a writer opens its output
     * first, a reader its input, so that both ends can read the headers.
     *
     * @param socket
     *      the connected socket.
     * @param type
     *      1 for a reader, 2 for a writer.
     */
    Connection(Socket socket, short type)
    {
        m_socket = socket;
        m_type = type;
        m_isConnectionLocal = socket.getInetAddress().getHostAddress()
                                    .equals(socket.getLocalAddress().getHostAddress());
        m_info = (type == 2 ? "writer " : "reader ") + socket.getLocalPort() + ':' + socket.getPort();
        try {
            if (type == 2) {
                m_objectOut = new ObjectOutputStream(socket.getOutputStream());
                m_objectIn = new ObjectInputStream(socket.getInputStream());
            } else {
                m_objectIn = new ObjectInputStream(socket.getInputStream());
                m_objectOut = new ObjectOutputStream(socket.getOutputStream());
            }
            m_objectIn.setObjectInputFilter(SerializationHelper.MESSAGE_FILTER);
        } catch (IOException ioe) {
            logError(ioe);
            close();
        }
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
            event.set("message", "Connection Established: " + m_info);
            ConnectionManager.logConnectionEvent(event);
        }
    }//end of constructor


    public final void incrementReuseCount()
    {
        m_reuseCounter++;
    }//end of incrementReuseCount


    public final int getReuseCount()
    {
        return m_reuseCounter;
    }//end of getReuseCount


    public final void setSO_Timeout(int timeout)
        throws IOException
    {
        m_socket.setSoTimeout(timeout);
    }//end of setSO_Timeout


    public final void setOwner(ConnectionPeer owner)
    {
        m_owner = owner;
    }//end of setOwner


    /**
     * Get the object input stream; release it when done.
     *
     * @return
     *      the object input stream.
     */
    public final ObjectInputStream getObjectInputStream()
    {
        m_streamRefCount++;
        return m_objectIn;
    }//end of getObjectInputStream


    /**
     * Get the object output stream; release it when done.
     *
     * @return
     *      the object output stream.
     */
    public final ObjectOutputStream getObjectOutputStream()
    {
        m_streamRefCount++;
        return m_objectOut;
    }//end of getObjectOutputStream


    public final short getType()
    {
        return m_type;
    }//end of getType


    public final void releaseObjectInputStream()
    {
        release();
    }//end of releaseObjectInputStream


    public final void releaseObjectOutputStream()
    {
        release();
    }//end of releaseObjectOutputStream


    public final boolean isConnectionLocal()
    {
        return m_isConnectionLocal;
    }//end of isConnectionLocal


    public final boolean isClosed()
    {
        return m_isClosed;
    }//end of isClosed


    public String toString()
    {
        return m_info;
    }//end of toString


    /**
     * Close the socket and hand the connection back to its owner.
     */
    protected final void close()
    {
        closeSocket();
        if (m_owner != null) {
            m_owner.releaseConnection(this);
        }
    }//end of close


    protected final void closeSocket()
    {
        m_isClosed = true;
        if (ConnectionManager.isLoggingEnabled(LogEvent.INFO)) {
            LogEvent event = LogEvent.INFO.newFor(ConnectionManager.getConnectionLogListener());
            event.set("message", "Connection Closed: " + m_info);
            ConnectionManager.logConnectionEvent(event);
        }
        try {
            m_socket.close();
        } catch (IOException ioe) {
            logError(ioe);
        }
    }//end of closeSocket


    /**
     * Reset the stream count, so the connection can be pooled in a known state.
     */
    final void resetRefCount()
    {
        m_streamRefCount = 0;
    }//end of resetRefCount


    private void release()
    {
        if (m_streamRefCount > 0) {
            m_streamRefCount--;
        }
        if (m_streamRefCount == 0) {
            m_owner.makeConnectionAvailable(m_type, this);
        }
    }//end of release


    private void logError(IOException ioe)
    {
        if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
            LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
            event.set("message", "conn=" + m_info);
            event.set("exception", ioe);
            ConnectionManager.logConnectionEvent(event);
        }
    }//end of logError

}
