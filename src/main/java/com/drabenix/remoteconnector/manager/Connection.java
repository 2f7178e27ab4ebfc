package com.drabenix.remoteconnector.manager;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class represents the remote dot connection.
 *
 * Instances of this class are owned by a ConnectionPeer instance.
 *
 * Note: The ConnectionPeer instance that "owns" this instance is responsible
 *       for maintaining the 'type' of this connection (reader or writer).
 */

public final class Connection {

   /**
    * A Connection instance that is a reader.
    */
   public static final short READER = 1;

   /**
    * A Connection instance that is a writer.
    */
   public static final short WRITER = 2;

   /**
    * The underlying socket connection.
    */
   private final Socket m_socket;

   /**
    * The connection type.
    */
   private final short m_type;

   /**
    * A String representation of this object (for debugging).
    */
   private final String m_info;

   /**
    * A short circuit indicating if the source and destination are on the
    * same host.
    */
   private final boolean m_isConnectionLocal;

   /**
    * The ConnectionPeer instance that owns this object.
    */
   private ConnectionPeer m_owner;

   /**
    * The input stream for this connection.
    */
   private ObjectInputStream m_objectIn;

   /**
    * The output stream for this connection (in case the consumer needs to
    * write responses, such as acknowledgements).
    */
   private ObjectOutputStream m_objectOut;

   /**
    * A counter to track the number of streams obtained so connection sharing can be
    * controlled - streams must be released in order for the connection to be
    * freed and available to other places.
    */
   private short m_streamRefCount;

   /**
    * Was this connection closed?
    */
   private boolean m_isClosed;

   private final static LogListener m_connectionLog = ConnectionManager.getConnectionLogListener();

   private int m_reuseCounter;


   /**
    * Create this object and initialize the Socket.
    *
    * @param socket a socket connection.
    */
   Connection(Socket socket, short type) {
      m_socket = socket;
      m_type = type;
      m_reuseCounter = 0;

      try {
         socket.setTcpNoDelay(true);
         if (ConnectionManager.isServer()) {
            socket.setSoTimeout(10000);
         }
      }
      catch (SocketException se) {
         if (ConnectionManager.isLoggingEnabled(LogEvent.WARN)) {
            LogEvent le = LogEvent.WARN.newFor(m_connectionLog);
            le.set("exception", se);
            le.set("message",
                  "Set TCP no delay failed, this may cause remote connections to operate slowly.");
            ConnectionManager.logConnectionEvent(le);
         }
      }

      m_isConnectionLocal = (socket.getInetAddress().getHostAddress().equals(
            socket.getLocalAddress().getHostAddress()));

      try {
         if (m_type == WRITER) {
            m_objectOut = new ObjectOutputStream(socket.getOutputStream());
            m_objectIn = new ObjectInputStream(socket.getInputStream());
         }
         else {
            m_objectIn = new ObjectInputStream(socket.getInputStream());
            m_objectOut = new ObjectOutputStream(socket.getOutputStream());
         }
         m_objectIn.setObjectInputFilter(SerializationHelper.MESSAGE_FILTER);
      }
      catch (IOException se) {
         se.printStackTrace();
         if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
            LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
            le.set("exception", se);
            ConnectionManager.logConnectionEvent(le);
         }
         // If we can't get an input or output stream, we just exit.  The
         // application in which this object is running will just fall over
         // as it tries to reference this object.
         close();
      }


      UnsyncStringBuffer sBuf = new UnsyncStringBuffer();
      if (type == WRITER) {
         sBuf.append("writer ");
      }
      else {
         sBuf.append("reader ");
      }
      sBuf.append(m_socket.getLocalPort());
      sBuf.append(':');
      sBuf.append(m_socket.getPort());
      m_info = sBuf.toString();

      if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
         LogEvent le = LogEvent.DEBUG.newFor(m_connectionLog);
         le.set("message", "Connection Established: " + m_info);
         ConnectionManager.logConnectionEvent(le);
      }
   }

   public final void incrementReuseCount() {
      m_reuseCounter++;
   }

   public final int getReuseCount() {
      return m_reuseCounter;
   }

   public final void setSO_Timeout(int timeout) throws IOException {
      m_socket.setSoTimeout(timeout);
   }

   //-------------------------- Public Instance Methods -----------------------

   /**
    * Set the owner of this Connection instance (a ConnectionPeer instance).
    */
   public final void setOwner(ConnectionPeer connectionPeer) {
      m_owner = connectionPeer;
   }


   /**
    * Get the object input stream to the destination connection.
    *
    * Note: The ClassLoader used to maintain this stream is the class loader
    * that loaded the ConnectionManager class.
    *
    * @return the object input stream to the destination connection.  May be
    * null if no input stream was supplied by the JVM.
    */
   public final ObjectInputStream getObjectInputStream() {
      m_streamRefCount++;
      return m_objectIn;
   }


   /**
    * Get the object output stream from the destination connection.
    *
    * Note: The ClassLoader used to maintain this stream is the class loader
    * that loaded the ConnectionManager class.
    *
    * @return the object output stream from the destination connection.  May be
    * null if no output stream was supplied by the JVM.
    */
   public final ObjectOutputStream getObjectOutputStream() {
      m_streamRefCount++;
      return m_objectOut;
   }


   /**
    * Get this connection's type (determines "who" the stream is connected to.
    *
    * @return the type of this Connection instance (READER|WRITER).
    */
   public final short getType() {
      return m_type;
    }


   /**
    * Make this connection available for future use (other objects can share
    * the connection to avoid overhead costs).
    *
    * This method is called when all consumers of this object are done with it.
    */
   public final void releaseObjectInputStream() {
     release();
   }


   /**
    * Make this connection available for future use (other objects can share
    * the connection to avoid overhead costs).
    *
    * This method is called when all consumers of this object are done with it.
    */
   public void releaseObjectOutputStream() {
     release();
   }

   public final boolean isConnectionLocal() {
      return m_isConnectionLocal;
   }


   public String toString() {
      return m_info;
   }


   public final boolean isClosed() {
      return m_isClosed;
   }


   /**
    * Two Connection's are considered equal if they have the same type,
    * local port and remote port.
    *
    * @param object another object instance.
    *
    * @return true if the given object references an instance of this class and
    *         both instances have the same type, local port
    *         and remote port.<br>
    *         false otherwise.
    */
   public boolean equals(Object object) {
      boolean returnValue;
      try {
         Connection connection = (Connection)object;
         returnValue = m_info.equals(connection.m_info);
      }
      catch (Exception e) {
         returnValue = false;
      }
      return returnValue;
   }


   public int hashCode() {
      return m_info.hashCode();
   }


   /**
    * Explicitly close the socket - used primarily through a
    * ConnectionPeer instance.
    */
   protected final void close() {
      closeSocket();
     if (m_owner != null)
        m_owner.releaseConnection(this);
   }


   protected final void closeSocket() {

      m_isClosed = true;

      if (ConnectionManager.isLoggingEnabled(LogEvent.INFO)) {
         LogEvent le = LogEvent.INFO.newFor(m_connectionLog);
         le.set("message", "Connection Closed: " + m_info);
         ConnectionManager.logConnectionEvent(le);
      }

      try {
         m_socket.close();
      }
      catch (IOException e) {
         if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
            LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
            le.set("message", "conn=" + m_info);
            le.set("exception", e);
            ConnectionManager.logConnectionEvent(le);
         }
      }
   }


   /**
    * Reset the reference count value to allow future pooling with known state.
    */
   final void resetRefCount() {
      m_streamRefCount = 0;
   }


   //---------------------- Private Instance Methods --------------------------

   private void release() {
      if (m_streamRefCount > 0) {
         m_streamRefCount--;
      }
      if (m_streamRefCount == 0) {
         m_owner.makeConnectionAvailable(m_type, this);
      }
   }
}
