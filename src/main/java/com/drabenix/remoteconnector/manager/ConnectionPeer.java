/*
 * Manages everything this process holds for one remote peer: a pool of writer connections to the
 * remote host, a list of reader connections that arrive through a shared socket listener, and
 * processors that run read and write tasks. The constructor reads capacity and idle-time limits
 * from the properties and, when a listen port is set, obtains the listener and a read processor.
 * init then binds the remote and local addresses, creates the write processor and writer pool, and
 * hands pending incoming connections to this peer. Connection instances call back into
 * makeConnectionAvailable and releaseConnection when they are released or closed. The reader count
 * drives expiry: when it drops to zero on a server, the peer registers with the timeout monitor,
 * and timeout calls reset, which tears everything down so a later init can rebuild it.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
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
 * This class represents a "peer" of this process.  As such, it also represents
 * the interface that allows content to be sent to a particular peer.
 *
 * This object represents a connection pool.  This object has the added
 * responsibility of establishing a connection based on the information it is
 * given (for the remote host name, port, and local listen port).  This object
 * lets the local port value specify if this connection should also listen for
 * an incoming connection from another host.  If the value of the local port
 * is negative, this object will not create a listen socket.
 */
public final class ConnectionPeer implements Timeoutable {

   /**
    * Shared by all peers; it is told when init and reset finish and supplies the timeout monitor
    * used by startReading and stopReading.
    */
   private final static ConnectionManager m_connectionManager = 
                                      ConnectionManager.getConnectionManager();
   /**
    * The remote peer address for this object.
    */
   private PeerAddress m_remotePeerAddress;

   /**
    * The processor that runs read tasks.
    */
   private Processor    m_readTaskProcessor;

   /**
    * The processor that runs write tasks.
    */
   private Processor    m_writeTaskProcessor;

   /**
    * false until this instance has successfully initialized itself.
    * true otherwise
    */
   private boolean      m_isInitialized;

   /**
    * The reader connections of this object.
    */
   private final List       m_readers;

   /**
    * The pool of Connection writers.
    */
   private WriterPool       m_writers;

   /**
    * Guards creation and configuration of m_writers, and also the m_readerCount decrement in
    * stopReading.
    */
   private final Object m_writerWait = new Object();

   /**
    * Guards m_readers, which startReading, releaseConnection and reset all change.
    */
   private final Object m_readerWait = new Object();

   /**
    * A count of the number of readers on this connection (timeout functions).
    */
   private int          m_readerCount;

   /**
    * The local peer address for this object.
    */
   private PeerAddress  m_localPeerAddress;

   /**
    * The listener for incoming connections; null if no listen port is
    * configured.
    */
   private final SocketListener m_listener;

   /**
    * The remote host for this object.
    */
   private String       m_remoteHost;

   /**
    * The port to which this object will establish a connection to a remote
    * host.
    */
   private int          m_remotePort;

   /**
    * The port on which this object will listen for connections to this
    * process.
    */
   private int          m_localPort;

   /**
    * The Properties instance that was used to create this object.
    */
   private final Properties       m_connectionProperties;

   /**
    * The time at which this object expires (set when the number of readers
    * changes to 0).
    */
   private long m_timeoutTime;


   /**
    * The maximum number of connections.
    */
   private int m_maxConnections;

   /**
    * Used as the writer pool's minimum capacity and as the processors' minimum pool size through
    * ConnectionPeerContext.
    */
   private int m_minConnections;

   /**
    * Passed to the writer pool as its content idle time and returned to the processors by
    * ConnectionPeerContext.getMaximumIdleTime.
    */
   private long m_maxConnectionIdleTime;

    /**
     * Static, so every peer draws from one counter; each Reader, Writer and Writers name built
     * here takes the next value as its suffix.
     */
    private static int m_readerPoolCount = 0;

    private final static LogListener m_connectionLog = ConnectionManager.getConnectionLogListener();


    /**
     * Its getters read this peer's fields on every call, so calling configure with it after the
     * limits change gives the processors the new values.
     */
    final ConnectionPeerContext m_context;


   /**
    * Construct this instance and configure it with the given parameters.
    *
    * @param connectionProperties the connection configuration parameters (remote
    * host and remote port).  A null value is not allowed.
    *
    * @throws IOException if the connection fails for an I/O reason.
    *
    * @see #init
    */
   ConnectionPeer(Properties connectionProperties)
                             throws IOException {
      m_connectionProperties = connectionProperties;

      try {
         // A missing property makes trim throw, which the broad catch below turns into the
         // default, the same as a non-numeric value.
         String str = connectionProperties.getProperty("minCapacity").trim();
         m_minConnections = Integer.parseInt(str);

         if (m_minConnections > ConnectionManager.DEFAULT_MAX_CONNECTIONS) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.WARN)) {
              LogEvent le = LogEvent.WARN.newFor(m_connectionLog);
              le.set("message",
                            "Minimum connection value too high, resetting to 50");
              ConnectionManager.logConnectionEvent(le);
            }
            m_minConnections = ConnectionManager.DEFAULT_MAX_CONNECTIONS;
         }
      }
      catch (Exception e) {
         m_minConnections = ConnectionManager.DEFAULT_MIN_CONNECTIONS;
      }
      try {
         String str = connectionProperties.getProperty("maxCapacity").trim();
         // If the maximum is below the minimum it is raised to match, so minCapacity 10 with
         // maxCapacity 5 gives 10 and 10.
         m_maxConnections = Integer.parseInt(str);

         if (m_maxConnections < m_minConnections)
            m_maxConnections = m_minConnections;
      }
      catch (Exception e) {
         m_maxConnections = ConnectionManager.DEFAULT_MAX_CONNECTIONS;
      }
      try {
         String str = connectionProperties.getProperty("maxIdleTime").trim();
         // Parsed as an int, so a value outside int range falls back to the default even though
         // the field is a long.
         m_maxConnectionIdleTime = Integer.parseInt(str);
      }
      catch (Exception e) {
         m_maxConnectionIdleTime = ConnectionManager.DEFAULT_MAX_CONNECTION_IDLE_TIME;
      }

      // Must exist before the read processor is created below, which is handed this context.
      m_context = new ConnectionPeerContext();

      // Unlike the limits, this parse is not guarded, so a missing or non-numeric port makes the
      // constructor throw.
      int listenPort =
          Integer.parseInt(connectionProperties.getProperty("port").trim());
      // A port of zero still gets a listener and read processor here, while init creates one only
      // for a port greater than zero.
      if (listenPort >= 0) {
         m_listener = SocketListener.getSocketListener(connectionProperties);
         m_readTaskProcessor = ProcessorFactory.getProcessorFactory().
                          createProcessor("Reader" + m_readerPoolCount++, m_context);
      } else {
         m_listener = null;
      }
      m_readers =
         new ArrayList();

   }

   /**
    * Configure this ConnectionPeer instance for the given remote host and remote
    * port.  Normally, instances of this class are configured when creating a
    * instance of ConnectionPeer.  This method is provided for the cases when we
    * do not know about remote host/port until there is a new connection.
    *
    * @param remotePeerAddress a PeerAddress instance.
    */
   public final void init(PeerAddress remotePeerAddress , PeerAddress localPeerAddress,Properties connectionProperties) {

      // Runs once per lifetime; reset clears m_isInitialized so the next init runs this again.
      if (!m_isInitialized) {

         // Values found here replace the constructor's limits without its range checks, and a
         // non-numeric value throws IllegalArgumentException.
         if (connectionProperties != null)
           extractProperties(connectionProperties);

         // Processors created in this block get this new context rather than m_context; it reads
         // the same fields, so the limits they see match.
         ConnectionPeerContext context = new ConnectionPeerContext();

         m_remotePeerAddress = remotePeerAddress;

         m_localPeerAddress = localPeerAddress;

         m_remoteHost = m_remotePeerAddress.getRemoteHost();
         m_remotePort = Integer.parseInt(m_remotePeerAddress.getRemotePort());
         m_localPort = Integer.parseInt(m_remotePeerAddress.getListenPort());

         // Created only if the constructor did not already make one, and only for a positive
         // listen port.
         if (m_readTaskProcessor == null && m_localPort > 0) {
            m_readTaskProcessor = ProcessorFactory.getProcessorFactory().
                                   createProcessor("Reader" + m_readerPoolCount++, context);
         }
         // A negative remote port means this peer never writes: no write processor is created, and
         // an existing one is closed and dropped.
         if ( m_writeTaskProcessor == null ) {
            if ( m_remotePort >= 0 ) {
               m_writeTaskProcessor = ProcessorFactory.getProcessorFactory().
                                createProcessor("Writer" + m_readerPoolCount++, context);
            }
         }
         else if ( m_remotePort < 0 ) {
            m_writeTaskProcessor.close();
            m_writeTaskProcessor = null;
         }


      }

      // Done on every call, also for an already initialized peer.
      synchronized (m_writerWait) {
         // Pool creation failure is only logged, leaving m_writers null; for an existing pool the
         // idle flag set by stopReading is cleared, since the peer is in use again.
         if (m_writers == null) {
            if (m_remotePort >= 0){
               try {
                  m_writers = (WriterPool)PoolFactory.getInstance().
                        createPool("Writers" + m_readerPoolCount++, WriterPool.class.getName());
               }
               catch (PoolException pe) {
	             if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                     LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
                     le.set("exception", pe);
                     ConnectionManager.logConnectionEvent(le);
                  }
               }
            }
         }
         else
            m_writers.setIdleFlag(false);

         // The manager is notified before initWriterPool, so the pool is not yet configured at
         // that moment.
         m_connectionManager.notifyPeerInitializationComplete(this);

         // initWriterPool locks m_writerWait again, which is allowed because Java monitors are
         // reentrant and this thread already holds it.
         initWriterPool();

         m_isInitialized = true;
      }
   }

   protected final void initWriterPool() {

      if (m_writers != null) {
         synchronized (m_writerWait) {
            // Connection info and limits are pushed on every init, so the pool reflects values
            // that extractProperties just loaded.
            m_writers.setConnectionInfo(m_remoteHost,
                                        m_remotePort,
                                        m_localPort,
                                        this);
            m_writers.setMinimumCapacity(m_minConnections);
            m_writers.setMaximumCapacity(m_maxConnections);
            m_writers.setMaximumContentIdleTime(m_maxConnectionIdleTime);
         }
      }

      if (m_listener != null) {
         // Gives the listener this peer's local address so connections it holds for that address
         // can be handed to this peer.
         m_listener.executePending(m_localPeerAddress, this);
      }
   }


   public final Connection getWriter(String streamKey)
                            throws TLIOException {
      try {
         // If no pool exists, the NullPointerException falls to the last catch, so callers get
         // null rather than an exception.
         return m_writers.getWriter(streamKey);
      }
      catch (ServerAtCapacityException sace) {
         throw new TLIOException(sace);
      }
      catch (TLIOException tlioe) {
         try {
            // Dropping the minimum to 0 stops the pool from holding connections at its floor after
            // a connect failure; any error doing so is ignored and the original exception is
            // rethrown.
            m_writers.setMinimumCapacity(0);
         }
         catch (Exception e) {
         }
         throw tlioe;
      }
      catch (Exception pe) {
         if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
            LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
            le.set("exception", pe);
            ConnectionManager.logConnectionEvent(le);
         }
         // Callers must handle a null Connection here.
         return null;
      }
   }


   public final PeerAddress getRemotePeerAddress() {
      return m_remotePeerAddress;
   }


   public final void sendMessage(Message message)
                                 throws TLIOException {
      // With no write processor the message is dropped silently; otherwise it is queued and
      // written asynchronously by a WriteTask.
      if ( m_writeTaskProcessor != null ) {
          WriteTask newTask = new WriteTask(message,this);
          m_writeTaskProcessor.execute(newTask);
      }
   }


   protected void makeConnectionAvailable(short type, Connection conn) {

      if (type == Connection.WRITER) {
          // Called from Connection.release when its stream count reaches zero; the count is
          // cleared so the next borrower starts from zero. Reader connections are not pooled and
          // are ignored.
          conn.resetRefCount();
          try {
            m_writers.releaseWriter(conn);
          }
          catch (PoolException pe) {
             if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
               LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
               le.set("exception", pe);
               ConnectionManager.logConnectionEvent(le);
             }
          }
      }
   }


    protected void releaseConnection(Connection connection) {

       if (connection != null) {
          if (connection.getType() == Connection.WRITER) {
             try {
                // Reached from Connection.close, so a closed writer goes back to the pool and a
                // closed reader leaves m_readers.
                m_writers.releaseWriter(connection);
             }
             catch (PoolException pe) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                   LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
                   le.set("exception", pe);
                   ConnectionManager.logConnectionEvent(le);
                }
             }
          }
          else if (connection.getType() == Connection.READER) {
             synchronized (m_readerWait) {
               // The assert runs only when the JVM enables assertions.
               boolean removedObject = m_readers.remove(connection);
               assert removedObject : "Error: did not remove the connection as expected." ;
             }
          }
       }
    }


   protected final void shutdown() {
      // Each close is wrapped on its own, so a null member or failure does not stop the others;
      // reset then repeats the null-checked closes.
      try { m_readTaskProcessor.close();  } catch (Throwable t) {}
      try { m_writeTaskProcessor.close(); } catch (Throwable t) {}
      try { m_listener.stopListening();   } catch (Throwable t) {}
      try { m_writers.close();            } catch (Throwable t) {}

      reset();
   }


   protected final void reset() {

      // Saved before fields are cleared so the reset notification below is sent only for a peer
      // that had been bound to a remote address.
      PeerAddress firePeerAddress = m_remotePeerAddress;
      m_remoteHost = null;
      m_remotePort = -1;
      m_localPort = -1;

      // Releases this peer's share of the listener, which other peers may also use.
      if (m_listener != null)

        m_listener.decrementRefCount();


      synchronized (m_readerWait) {
         // closeSocket is used rather than close, because close would call releaseConnection and
         // remove entries from m_readers while it is being iterated.
         Iterator iterator = m_readers.iterator();
         closeConnections(iterator);
         m_readers.clear();
      }

      // Clearing the flag lets the next init rerun the one-time setup.
      m_isInitialized = false;

      m_readerCount = 0;

      if ( null != firePeerAddress ) {
         m_connectionManager.notifyPeerResetComplete(this);
         firePeerAddress = new PeerAddress("0","0",firePeerAddress.getListenPort());
      }
      

      // Processors and the pool are closed and set to null so a later init creates new ones.
      if (m_writeTaskProcessor != null)
         m_writeTaskProcessor.close();
      if (m_readTaskProcessor != null)
         m_readTaskProcessor.close();
      m_writeTaskProcessor = null;
      m_readTaskProcessor = null;

      try {
        if (m_writers != null) {
            m_writers.close();
            m_writers = null;
        }
      }
      catch (PoolException e) {
	     if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
          LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
          le.set("exception", e);
          ConnectionManager.logConnectionEvent(le);
        }
      }


   }


   final boolean canCreateThread() {
      // Tells callers whether the read processor can take another task.
      return !m_readTaskProcessor.isAtMaxCapacity();
   }


   protected final Properties getProperties() {
      return m_connectionProperties;
   }


   protected final void bumpReaderCount() {
      m_readerCount++;
   }


   final void startReading(Connection connection, ReadTask readTask) {
      synchronized (m_readerWait) {
        try {

          // Callers call bumpReaderCount first, so a count of exactly 1 here marks the first
          // active reader, which stops the timeout monitor for this peer.
          boolean addedObject = m_readers.add(connection);
          assert addedObject : "Error: did not add the connection as expected." ;
          m_readTaskProcessor.execute(readTask);

          if (m_readerCount == 1) {
             m_connectionManager.getTimeoutMonitor().stopMonitoring(this);
          }

        }
        catch (Exception e) {
          // If adding or scheduling fails, the connection is taken back out of the list and its
          // socket closed.
          m_readers.remove(connection);
          connection.closeSocket();
        }
      }
   }


   protected final void stopReading() {
      synchronized (m_writerWait) {
         // When the last reader stops on a server, the peer is given a deadline and monitored; for
         // example, a stop at time T expires once the clock passes T plus DEFAULT_TIMEOUT_LENGTH,
         // and the writer pool is marked idle meanwhile.
         m_readerCount--;
         if (m_readerCount == 0) {
            if (ConnectionManager.isServer()) {
               m_timeoutTime = System.currentTimeMillis() + DEFAULT_TIMEOUT_LENGTH;
               m_connectionManager.getTimeoutMonitor().startMonitoring(this);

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
      if (m_listener != null)
         return m_listener.getReferenceCount() ;
      else
        return 0 ;
   }


   protected final void timeoutStream(String consumerID , int socketTimeoutCause) {

      if (m_writers != null) {
        try {
          m_writers.expireContent(consumerID);
        }
        catch (PoolException pe) {
	       if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
             LogEvent le = LogEvent.ERROR.newFor(m_connectionLog);
             le.set("exception", pe);
             ConnectionManager.logConnectionEvent(le);
          }
        }
      }
   }

   //----------------------------------------------------------
   //--------------------- Timeoutable methods ----------------
   //----------------------------------------------------------
   public final boolean hasExpired() {
      // m_timeoutTime starts at 0, so this is true until stopReading has set a deadline.
      return  System.currentTimeMillis() > m_timeoutTime;
   }


   public final void timeout(int timeoutCause) {
      // Expiry tears the peer down entirely through reset; the cause is not used.
      reset();
   }


   public final long getTimeoutTime() {
      return m_timeoutTime;
   }

   //----------------------------------------------------------
   //------------------- END Timeoutable methods --------------
   //----------------------------------------------------------

   private final void extractProperties(Properties props) {

      // Only keys that are present override the current values; absent keys leave them unchanged.
      String temp = props.getProperty("maxIdleTime");
      if (temp != null) {
         try {
            m_maxConnectionIdleTime = Long.parseLong(temp);
         }
         catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("maxIdleTime must be a long");
         }
      }

      temp = props.getProperty("minCapacity");
      if (temp != null) {
         try {
            m_minConnections = Integer.parseInt(temp);
         }
         catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("minConnections must be an integer");
         }
      }
      temp = props.getProperty("maxCapacity");
      if (temp != null) {
         try {
            m_maxConnections = Integer.parseInt(temp);
         }
         catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("maxConnections must be an integer");
         }
      }
   }

   final long getMaxConnectionIdleTime() {
      return m_maxConnectionIdleTime;
   }


   final void updateConfiguration(int minConnections, int maxConnections, long maxWaitTime, long maxIdleTime) {

       // The minimum must be strictly below DEFAULT_MAX_CONNECTIONS; equal or larger values are
       // capped with a warning, whereas the constructor accepts an equal value.
       if (minConnections < ConnectionManager.DEFAULT_MAX_CONNECTIONS)
          m_minConnections = minConnections;
       else {
          if (ConnectionManager.isLoggingEnabled(LogEvent.WARN)) {
             LogEvent le = LogEvent.WARN.newFor(m_connectionLog);
             le.set("message",
                "Minimum connection value too high, resetting to 50");
             ConnectionManager.logConnectionEvent(le);
          }
          m_minConnections = ConnectionManager.DEFAULT_MAX_CONNECTIONS;
       }
       // Effective values are written back into the shared properties, so getProperties later
       // returns the clamped numbers.
       m_connectionProperties.setProperty("minCapacity", String.valueOf(m_minConnections));

       // As in the constructor, minimum 10 with maximum 4 yields a maximum of 10.
       if (maxConnections < m_minConnections)
          m_maxConnections = m_minConnections;
       else
          m_maxConnections = maxConnections;
       m_connectionProperties.setProperty("maxCapacity", String.valueOf(m_maxConnections));

       m_maxConnectionIdleTime = maxIdleTime;
       m_connectionProperties.setProperty("maxIdleTime", String.valueOf(m_maxConnectionIdleTime));

       // Only the capacities are pushed to a live pool here; its idle time is set by
       // initWriterPool.
       if (m_writers != null) {
          m_writers.setMinimumCapacity(m_minConnections);
          m_writers.setMaximumCapacity(m_maxConnections);
       }

       // Reconfiguring with m_context lets each processor pick up the new limits read from this
       // peer's fields.
       if (m_writeTaskProcessor != null)
          m_writeTaskProcessor.configure(m_context);

       if (m_readTaskProcessor != null)
          m_readTaskProcessor.configure(m_context);

   }

   private final void closeConnections(Iterator iterator) {
      while (iterator.hasNext()) {
         Connection conn = (Connection)iterator.next();
         // Only the socket is closed; the owner is not called back, so the caller must clear the
         // list itself.
         conn.closeSocket();
      }
   }

   final int getMinimumConnections() {
      return m_minConnections;
   }

   final int getMaximumConnections() {
      return m_maxConnections;
   }


   final class ConnectionPeerContext implements ProcessorContext {

      /**
       * Both log methods discard what the processor reports.
       */
      public void logInfo(Object source, String message) {

      }


      public void logException(Exception e, String description) {

      }


      public int getMaximumPoolSize() {
         // Processors may grow to five times the connection maximum, so maxCapacity 10 allows a
         // pool size of 50.
         return m_maxConnections*5;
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
}
