package com.drabenix.connector.manager;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.ntask.Worker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class defines a task to read all network data on a connection.
 */
public final class ReadTask implements Worker {

    //-- Begin: Member variables

    private final Connection m_connection;
    private Message m_message;
    private static final ConnectionManager m_connectionManager = ConnectionManager
            .getConnectionManager();
    private static final DownloadManager m_downloadManager = DownloadManager
            .getDownloadManager();
    private ConnectionPeer m_owner;
    private final ObjectInputStream m_objectIn;
    private final ObjectOutputStream m_objectOut;
    private boolean m_isTerminated;

    // -- End: Member variables

    private static final int BLOCK_SIZE = 512;

    private static final String m_className = ReadTask.class.getName();

    private static final LogListener m_connectionLog = ConnectionManager
            .getConnectionLogListener();

    /**
     * Constructs an instance of this object with a task specific connection.
     * 
     * @param connection
     *            The connection with which this task is associated
     * @param owner
     *            The ConnectionPeer object for the associated connection
     */
    public ReadTask(Connection connection, ConnectionPeer owner) {

        m_connection = connection;
        m_objectIn = m_connection.getObjectInputStream();
        m_objectOut = m_connection.getObjectOutputStream();
        m_owner = owner;

    } // End: ReadTask(Connection, ConnectionPeer)

    /**
     * This method implements the actual execution of the task. It reads the
     * messages that are sent across the connection and handles each of them
     * according to its operation until the task is terminated.
     */
    public final void execute() {

        while (!isTerminated()) {
            Object object = null;
            try {
                if (m_message == null) {
                // Read a Message object from the connection
                    object = m_objectIn.readObject();
                    m_message = (Message) object;
                    if (ConnectionManager
                        .isLoggingEnabled(LogEvent.DEBUG)) {
                        LogEvent event = LogEvent.DEBUG
                            .newFor(m_connectionLog);
                        String xml_message = "Message Received: id="
                                + m_message.getId() + ", conn="
                                + m_connection + ", op="
                                + m_message.getOperation();
                        event.set("message", xml_message);
                        ConnectionManager.logConnectionEvent(event);
                    }
                }
                examineMessage();
            } catch (ClassCastException cce) {
                if ((object instanceof Long)
                        && (m_connection.isConnectionLocal())) {
                    //   treat this as a local shutdown notification
                    m_connectionManager.shutdown();
                    continue;
                }
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                    event.set("message", "conn=" + m_connection);
                    event.set("exception", cce);
                    ConnectionManager.logConnectionEvent(event);
                }
                m_isTerminated = true;
                m_connection.close();
                m_owner.stopReading();
            } catch (Exception e) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.INFO)) {
                    LogEvent event = LogEvent.INFO.newFor(m_connectionLog);
                    event.set("message", "conn=" + m_connection);
                    event.set("exception", e);
                    ConnectionManager.logConnectionEvent(event);
                }
                m_isTerminated = true;
                m_connection.close();
                //               Presumably it's closed now.
                //               Protect against the case in which the ConnectionManager is 
                //               shutting down and the ConnectionPeer has disappeared
                if (m_owner != null) {
                    m_owner.stopReading();
                }
            } finally {
                m_message = null;
            }
        }
    }

    /**
     * This method sets the initial message to be used by this
     * <code>ReadTask</code>. This method is meant to be used by a thread that
     * has previously read a message from the connection that is associated with
     * this task.
     * 
     * @param initialMessage
     *            The initial message for this task to use.
     */
    protected final void setInitialMessage(Message initialMessage) {
        m_message = initialMessage;
    }

    // -- Begin: Private methods
    /**
     * This method examines the incoming message and handles it accordingly.
     *  
     */
    private final void examineMessage() throws Exception {

        switch (m_message.getOperation()) {
            case Message.OPERATION_REQUEST :
                request();
                break;

            case Message.OPERATION_RESPONSE :
                response();
                break;

            case Message.OPERATION_TRAILER :
                trailer();
                break;

            case Message.OPERATION_AUTHENTICATE :
                authenticate();
                break;
                
            case Message.OPERATION_ABORT :
                abort();
                break;

            case Message.OPERATION_CLIENT_SHUTDOWN :
            case Message.OPERATION_SERVER_SHUTDOWN :
                shutdown();
                break;

            case Message.OPERATION_HANDSHAKE :
                handshake();
                break;

            default :
                break;
        }
        m_message = null;
    } // End: examineMessage()
    
    /**
     * This private method processes an incoming authenticate request  on
     * behalf of the Connection Manager.
     */
   private void authenticate()  throws Exception
    {
       try {
           byte[] response = m_connectionManager.requestAuthentication(m_message);
           if(null == response) {
               response= new byte[0];
           }
           m_objectOut.write(response);
           StreamTerminator terminator = ConnectionManager.createStreamTerminator(m_message.getSourcePeerAddress());
           m_objectOut.writeObject(terminator);
       } catch (Exception e) {
           if((e instanceof TLException) && ((TLException)e).isUserFacing())
           {
               ((TLException)e).promote();
           }
           m_objectOut.write(SerializationHelper.serializeToByteArray(e));
           m_objectOut.flush();
           StreamTerminator terminator = ConnectionManager.createStreamTerminator(m_message.getSourcePeerAddress());
           m_objectOut.writeObject(terminator);
           m_objectOut.flush();
       }
    }

   /**
    * This private method processes an incoming handshake request on
    * behalf of the Connection Manager.
    */
   private void handshake() {
       try {
           Message message =
               m_connectionManager.handshake(m_message);
           if (message != null) {
               m_objectOut.writeObject(message);
               m_connectionManager.initWriterConnections(
                   m_message.getSourcePeerAddress());
            }
       } catch (Exception e) {

           if (ConnectionManager.isLoggingEnabled(LogEvent.FATAL)) {
               LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
               event.set("message", "conn=" + m_connection);
               event.set("exception", e);
               m_connectionLog.log(event);
           }
       }
   }

    /**
     * This private method processes an incoming request message on behalf of
     * the Connection Manager. For a full duplex request the response stream is
     * bound to the message before the message handlers are notified; this
     * method then waits for the response to be written and sends the stream
     * terminator. Other requests are simply passed to the message handlers.
     * 
     *  
     */
    private void request() {
        try {
            if (m_message.getMode() == Message.MODE_BOUND) {
                //   this is a full duplex request, so set up the
                // response InputStream before notifying any waiting threads

                ManagedInputStream mis = null;
                if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE) {
                    mis = new ManagedInputStream();
                    m_connectionManager.startMonitoringItem(mis);
                    mis.setPendingMessage(m_message);
                    mis.setInputStream(m_objectIn, true);
                    DownloadManager.getDownloadManager().addDataStream(
                            m_message.getId(), mis);
                }

                synchronized (m_objectOut) {
                    // bind the response stream and notify the handlers while
                    // holding the lock so that the handler's notify is not
                    // missed before the wait below
                    m_message.setBoundResponseStream(m_objectOut);
                    m_connectionManager.notifyMessageHandlers(m_message);
                    try {
                        m_objectOut.wait();
                    } catch (InterruptedException ie) {
                    }
                }

                try {
                    StreamTerminator terminator = ConnectionManager
                            .createStreamTerminator(m_message
                                    .getSourcePeerAddress());
                    m_objectOut.writeObject(terminator);

                    if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                        LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                        String xml_message = "Response sent for message: id="
                                + m_message.getId() + ", conn="
                                + m_connection;
                        event.set("message", xml_message);
                        ConnectionManager.logConnectionEvent(event);
                    }

                } catch (IOException ioe) {
                    if (ConnectionManager.isLoggingEnabled(LogEvent.WARN)) {
                        LogEvent event = LogEvent.WARN.newFor(m_connectionLog);
                        event.set("exception", ioe);
                        m_connectionLog.log(event);
                    }
                }

                if (mis != null) {
                    synchronized (mis) {
                        // the trailer has been written, but the connection
                        // may not have been dropped yet
                        if (!mis.isClosed()) {
                            try {
                                mis.wait();
                            } catch (InterruptedException ie) {
                            }
                        }
                    }
                }
            } else {
                m_connectionManager.notifyMessageHandlers(m_message);
            }
        } catch (NoHandlerException nhe) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.FATAL)) {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                event.set("exception", nhe);
                m_connectionLog.log(event);
            }
        }
    } // End: request()

    /**
     * This private method processes an incoming response message on behalf of
     * the Connection Manager. It obtains the pending response stream for the
     * message and sets its input stream, either to the connection or to the
     * trailer of the message.
     * 
     *  
     */
    private void response() {
        ManagedInputStream responseStream = (ManagedInputStream) m_downloadManager
                .popResponseInputStream(m_message.getId());

        if ((responseStream.isClosed())
                && (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE)) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.FATAL)) {
                LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                String message = "Stream was consumed: message id="
                        + m_message.getId() + ", conn=" + m_connection;
                event.set("message", message);
                m_connectionLog.log(event);
            }
            m_isTerminated = true;
            m_connection.close();
            m_owner.stopReading();
            m_downloadManager.purge(m_message.getId());
            return;
        }
        try {
            if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE) {
                synchronized (m_objectIn) {
                    responseStream.setInputStream(m_objectIn, true);
                    m_objectIn.wait();

                    if (!responseStream.isEndOfStream()) {
                        // the response stream was not consumed

                        if (ConnectionManager
                                .isLoggingEnabled(LogEvent.FATAL)) {
                            LogEvent event = LogEvent.DEBUG
                                    .newFor(m_connectionLog);
                            String message = "Stream was not fully consumed: message id="
                                    + m_message.getId() + ", conn=" + m_connection;
                            event.set("message", message);
                            m_connectionLog.log(event);
                        }
                        m_isTerminated = true;
                        m_connection.close();
                        m_owner.stopReading();
                    }
                }
            } else {

                // The message has already been read from the connection, so
                // the response stream reads from the trailer of the message
                responseStream.setInputStream(m_message.getTrailer(), false);
            }
        } catch (IOException ioe) {

            if (ConnectionManager.isLoggingEnabled(LogEvent.FATAL)) {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                event.set("message", "conn=" + m_connection);
                event.set("exception", ioe);
                m_connectionLog.log(event);
            }
            // New InputStream to avoid NullPointerException in the client thread 
            // which started the request
            responseStream.setInputStream(new ByteArrayInputStream(new byte[0]), false);

        } catch (InterruptedException ie) {
        } finally {
            m_downloadManager.purge(m_message.getId());
        }
    } // End: response()

    /**
     * This private method, which processes an incoming shutdown message on
     * behalf of the Connection Manager, passes the message to the Connection
     * Manager.
     */
    private void shutdown() {
        m_connectionManager.shutdown(m_message);
    } // End: shutdown()

    /**
     * This private method, which processes an incoming abort message on
     * behalf of the Connection Manager, times out the stream of the message.
     */
    private void abort() {
    		m_connectionManager.timeoutStream(m_message, ConnectionManager.TIMEOUT_ABORT);
    } // End: abort()
    
    /**
     * This private method writes the data header and the data stream
     * associated with the pending trailer request, followed by a stream
     * terminator, on behalf of the Connection Manager.
     *  
     */
    private void trailer() {
        InputStream dataStream = m_downloadManager
                .popDataStream(m_message.getId());
        if (dataStream == null) {
            dataStream = new ByteArrayInputStream(new byte[0]);
        }
        byte[] dataHeader = m_downloadManager.popDataHeader(m_message.getId());
        byte[] buffer = new byte[BLOCK_SIZE];
        int bytesRead;
        try {
            if (dataHeader != null && dataHeader.length > 0) {
                m_objectOut.write(dataHeader);
            }
            bytesRead = dataStream.read(buffer);
            while (bytesRead != -1) {
                try {
                    m_objectOut.write(buffer, 0, bytesRead);
                    bytesRead = dataStream.read(buffer);
                } catch (IOException ioe) {
                    bytesRead = -1;
                    if ((dataStream instanceof WriteableInputStream)
                        && (((WriteableInputStream) dataStream)
                                .isTimedOut())) {

                        if (ConnectionManager
                            .isLoggingEnabled(LogEvent.FATAL)) {
                            LogEvent event = LogEvent.DEBUG
                                .newFor(m_connectionLog);
                            String message = "WIS timed out: message id="
                                + m_message.getId() + ", conn="
                                + m_connection;
                            event.set("message", message);
                            m_connectionLog.log(event);
                        }
                        m_connection.close();
                    } else {
                        if (ConnectionManager
                               .isLoggingEnabled(LogEvent.FATAL)) {
                            LogEvent event = LogEvent.ERROR
                                .newFor(m_connectionLog);
                            event.set("message", "conn=" + m_connection);
                            event.set("exception", ioe);
                            m_connectionLog.log(event);
                        }
                        // The data is cut short, so no terminator may follow it.
                        m_connection.close();
                    }
                }
            }
            StreamTerminator terminator = ConnectionManager
                    .createStreamTerminator(m_message.getSourcePeerAddress());
            m_objectOut.writeObject(terminator);
        } catch (IOException ioe) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.FATAL)) {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                event.set("message", "conn=" + m_connection);
                event.set("exception", ioe);
                m_connectionLog.log(event);
            }
        } finally {// close the input stream
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }
    } // End: trailer()

    private final boolean isTerminated() {
        return m_isTerminated;
    }

    /**
     * Provides the string representation of this object.
     * 
     * @return The string representation of this object.
     */
    public final String toString() {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append(m_className);
        if (m_message != null) {
            usb.append(" message=");
            usb.append(m_message.getId());
        }
        if (m_connection != null) {
            usb.append(" connection=");
            usb.append(m_connection.toString());
        }
        return usb.toString();
    }

    final void setOwner(ConnectionPeer owner) {
        m_owner = owner;
    }
}
