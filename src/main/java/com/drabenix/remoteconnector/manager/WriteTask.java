/*
 * Sends one outgoing Message, and any trailing data, over a writer Connection checked out from the
 * ConnectionPeer under the message id. execute chooses the path from the operation and mode. A
 * response is written as an object unless the mode is bound, and it streams its data when the
 * trailer is remote. Other operations are always written, and in bound mode or for trailer
 * operations they hand the connection's input stream to the ManagedInputStream registered in the
 * DownloadManager, optionally send data, then poll until that stream is closed. writeMessage
 * reconnects and retries on write errors, and it wakes the thread waiting on the message once the
 * write succeeds. Failures are logged and passed to the waiting ManagedInputStream.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.error.TLIOException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.ntask.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class is used to write outgoing messages along with their trailing data to the network.
 */
public final class WriteTask implements Worker
{
    /**
     * The connection log listener.
     */
    //$JL-STATIC_FINAL_TYPE$
    private static final LogListener m_connectionLog ;
    
    /**
     * How many times to try sending a message.
     */
    //$JL-STATIC_FINAL_TYPE$
    private static final int RETRY_COUNT ;
    
    //$JL-STATIC_FINAL_TYPE$
    private static final String m_className ;
    
    /**
     * Keep a reference to the Download Manager so we don't have to keep
     * getting a handle to it.
     */
    //$JL-STATIC_FINAL_TYPE$
    private static final DownloadManager m_downloadManager;
    
    /**
     * Use 1/2 K byte buffer for reading file data.
     */
    //$JL-STATIC_FINAL_TYPE$
    private static final int BLOCK_SIZE;
    /**
     * Milliseconds for each wait in execute's close-polling loop, set to 100 in the static block.
     */
    private static final long THREAD_WAIT_TIME;
    /**
     * Set to null in execute's finally block, so toString shows the message id only until
     * execution ends.
     */
    private Message m_message;
    /**
     * May be replaced by writeMessage with a new writer from the peer when a write fails, so the
     * other methods always act on the current connection.
     */
    private Connection m_connection;
    /**
     * Reassigned together with m_connection on reconnect; execute also locks and waits on this
     * object.
     */
    private ObjectInputStream m_inputStream;
    private ObjectOutputStream m_outputStream;
    /**
     * Source of writer connections, queried again under the same message id whenever writeMessage
     * reconnects.
     */
    private final ConnectionPeer m_connectionPeer;
    /**
     * Stays null unless bindInputStream ran; execute's failure path falls back to it when the
     * DownloadManager no longer holds a stream for the id.
     */
    private ManagedInputStream m_managedInputStream;
    /**
     * Copied at construction so logging, lookups and toString keep working after m_message is
     * cleared.
     */
    private final String m_messageId;
    private final short m_messageMode;

    /**
     * Checks out a writer at once, so a pooled connection is held from creation, and both object
     * streams are fetched before execute runs. A TLIOException from getWriter aborts construction.
     */
    protected WriteTask(Message message, ConnectionPeer connectionPeer) throws TLIOException
    {        
        m_message = message;
        m_messageId = m_message.getId();
        m_messageMode = m_message.getMode();
        m_connection = connectionPeer.getWriter(message.getId());
        m_connectionPeer = connectionPeer;
        m_inputStream = m_connection.getObjectInputStream();
        m_outputStream = m_connection.getObjectOutputStream();
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
            String msg = "Write task created for message " + message.getId();
            event.set("message", msg);
            ConnectionManager.logConnectionEvent(event);
        }
    }

    public final void execute()
    {
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
            String msg = "Executing write task for message " + m_messageId;
            event.set("message", msg);
            ConnectionManager.logConnectionEvent(event);
        }                 
        try {
            short op = m_message.getOperation();
            if (op == Message.OPERATION_RESPONSE) {
                // In bound mode the response is not written as an object, and only its remote
                // trailing data goes out.
                if ((m_messageMode != ManagerFacade.MODE_BOUND)) {
                    writeMessage();
                }
                if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE) {
                    sendData();
                }
            }
            else{                                                
                writeMessage();                
                // Holding the input stream's monitor is needed for the wait below. The field is
                // read after writeMessage, so it is the stream of whichever connection finally
                // succeeded.
                synchronized(m_inputStream){
                    // Here the remote reply comes back on this same connection, so its input
                    // stream must be bound before the data is sent and kept until the reader
                    // closes it.
                    if ((m_messageMode == ManagerFacade.MODE_BOUND) || (op == Message.OPERATION_TRAILER)) {
                        bindInputStream();
                        if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE) {
                            sendData();
                        }
                        // Wait until the ManagedInputStream has been closed.
                        while (!m_managedInputStream.isClosed()) {
                            // The timed wait rechecks isClosed every 100 ms even without a notify.
                            // An interrupt is swallowed, and the loop keeps waiting.
                            try {m_inputStream.wait(THREAD_WAIT_TIME);}
                            catch(InterruptedException ie) {}
                        }
                    }
                }
            }  
            // Reached only when no IOException escaped, so on the failure path the streams are
            // left unreleased.
            m_connection.releaseObjectInputStream();
            m_connection.releaseObjectOutputStream();
        }
        catch (IOException e) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
                String message = "Send failed: message id=" + m_messageId + ", conn=" + m_connection;
                event.set("message", message);
                event.set("exception", e);
                ConnectionManager.logConnectionEvent(event);
            }
            // The stream is still registered if bindInputStream never ran. Otherwise the pop
            // returns null, and the stream bound earlier is notified instead.
            ManagedInputStream mis = (ManagedInputStream) m_downloadManager.
                    popResponseInputStream(m_messageId);
            if (mis == null)
                mis = m_managedInputStream;
            if (mis != null)
                mis.notifySendMessageFailed(e);
        }
        finally {
            // Runs on success and on failure, dropping the message reference once the task is
            // done.
            m_message = null;
        }
    }
    
    /**
     * Closes whichever connection is current, which after a retry is the replacement writer rather
     * than the one from the constructor.
     */
    public final void timeOut()
    {
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
            String message = "Write task timed out: message id=" + m_messageId + ", conn=" + m_connection;
            event.set("message", message);
            ConnectionManager.logConnectionEvent(event);
        }        
        m_connection.close();
    }

    /**
     * With RETRY_COUNT 5, failures raise tries to 1, 2, 3 and 4 and each leads to a reconnect; the
     * fifth failure reaches 5 and rethrows, so there are at most five write attempts. Once a write
     * succeeds, the waiter on the message is notified.
     */
    private final void writeMessage() throws IOException
    {	
        try {
            boolean writeSucceeded = false;            
            int tries = 0;
            while (!writeSucceeded) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                    LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                    String xml_message = "Writing Message: id=" + m_messageId + ", conn=" + m_connection +
                    ", op=" + m_message.getOperation() + ", trailing data=" + 
                    (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE);
                    event.set("message", xml_message);
                    ConnectionManager.logConnectionEvent(event);
                }
                try {
                    m_outputStream.writeObject(m_message);
                    writeSucceeded = true;                                
                }
                catch(IOException e) {
                    // Attempt to reconnect and write again.
                    if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                        LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                        event.set("message", "conn=" + m_connection);
                        event.set("exception", e);
                        ConnectionManager.logConnectionEvent(event);
                    }
                    // With no connection there is nothing to close or reconnect, so the failure
                    // becomes an IOException right away.
                    if (m_connection != null) {
                        m_connection.close();
                        if (++tries == RETRY_COUNT)
                            throw e;
                        short operation = m_message.getOperation();
                        // Shutdown messages ask for no new writer, so for them the streams below
                        // are fetched again from the same, now closed, connection.
                        if (operation != Message.OPERATION_SERVER_SHUTDOWN && operation != Message.OPERATION_CLIENT_SHUTDOWN) {
                            try {
                                // The pool records the new writer under the same message id. A
                                // TLIOException is logged and propagated, ending the retry loop.
                                m_connection = m_connectionPeer.getWriter(m_messageId);
                            }
                            catch (TLIOException tlioe) {
                                LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                                event.set("exception", tlioe);
                                ConnectionManager.logConnectionEvent(event);
                                throw tlioe;
                            }
                        }
                        m_inputStream = m_connection.getObjectInputStream();
                        m_outputStream = m_connection.getObjectOutputStream();
                    }
                    else {
                        throw new IOException("Response failed on bound connection: " + m_messageId);
                    }
                }
            }	
            if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                String xml_message = "Message complete: id=" + m_messageId + 
                    ", embeddedDataSize=" + m_message.getEmbeddedTrailerSize();
                event.set("message", xml_message);
                ConnectionManager.logConnectionEvent(event);
            } 
            // The message's monitor must be held to call notify. Clearing pending before the
            // notify lets the woken thread see the completed state.
            synchronized(m_message) {
                m_message.setPending(false);
                short op = m_message.getOperation();
                if (op == Message.OPERATION_TRAILER || op == Message.OPERATION_RESPONSE) {
                	m_message.resetTrailer(); // Make it available for GC.
                }
                // Wake the thread waiting on this message.
                m_message.notify();
            }	                    
        }
        finally {
            // Runs after success and after failure. Flushing pushes buffered bytes to the socket,
            // and reset clears the ObjectOutputStream handle table so the next writeObject sends
            // full objects rather than back-references. Errors here are only logged, so an
            // exception from the try block still propagates.
            try {
                m_outputStream.flush();
                m_outputStream.reset();
            }
            catch (IOException e) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                    event.set("exception", e);
                    ConnectionManager.logConnectionEvent(event);
                }
            }
        }            
    }	
    
    /**
     * Takes the response stream registered for this id out of the DownloadManager and attaches
     * this connection's input stream to it. Because the stream is popped, later lookups for the id
     * return null.
     */
    private final void bindInputStream()
    {
        m_managedInputStream = (ManagedInputStream) m_downloadManager.
             popResponseInputStream(m_messageId);
        m_managedInputStream.setInputStream(m_inputStream, true);
    }
    
    /**
     * Writes the optional header, then copies the data stream in 512-byte blocks. For a 10-byte
     * header and a 1200-byte stream, the reads return 512, 512 and 176 and then -1, so totalBytes
     * is 1210. Both header and stream are popped, so they are sent once per id.
     */
    private final void sendData() throws IOException
    {
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
            String xml_message = "Writing Data: id=" + m_messageId +
                ", conn=" + m_connection + ", op=" + m_message.getOperation();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        } 
        byte[] header = m_downloadManager.popDataHeader(m_messageId);
        InputStream dataStream = m_downloadManager.popDataStream(m_messageId);
        int bytesRead = 0;
        int totalBytes = 0;
        byte[] block = new byte[BLOCK_SIZE];
        try {
            if  (header != null) {
                m_outputStream.write(header);
                totalBytes += header.length;
            }
            bytesRead = dataStream.read(block);
            while (bytesRead != -1) {
                m_outputStream.write(block, 0, bytesRead);
                totalBytes += bytesRead;
                bytesRead = dataStream.read(block);
            }
            
            // Send a terminator marker to signify end of data stream.
            StreamTerminator terminator = ConnectionManager.
                createStreamTerminator(m_message.getSourcePeerAddress());
            // Written as a serialized object after the raw bytes, so the reading side can detect
            // the end of the data.
            m_outputStream.writeObject(terminator);
        }
        catch (IOException ioe) {
            if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                event.set("message", "conn=" + m_connection);
                event.set("exception", ioe);
                ConnectionManager.logConnectionEvent(event);
            }
            // The connection is closed before rethrowing, so execute's error path sees the failure
            // on a closed writer.
            m_connection.close();
            throw ioe;
        }
        finally {
            if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                LogEvent event = LogEvent.DEBUG.newFor(m_connectionLog);
                String xml_message = "Data complete (" + totalBytes + "): id=" + m_messageId;
                event.set("message", xml_message);
                ConnectionManager.logConnectionEvent(event);
            }
            try {
                m_outputStream.flush();
                m_outputStream.reset();
            }
            catch (IOException e) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                    event.set("exception", e);
                    ConnectionManager.logConnectionEvent(event);
                }
            }
            try {
                // Closed in the finally block whether or not the copy failed. Any exception here
                // is only logged.
                dataStream.close();
            }
            catch (Exception e) {
                if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                    LogEvent event = LogEvent.ERROR.newFor(m_connectionLog);
                    event.set("message", "conn=" + m_connection);
                    event.set("exception", e);
                    ConnectionManager.logConnectionEvent(event);
                }
            }
        }
    }
    
    public final String toString()
    {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append(m_className);
        if (m_message != null) {
            usb.append(" message=");
            usb.append(m_messageId);
        }
        if (m_connection != null) {
            usb.append(" connection=");
            usb.append(m_connection.toString());
        }
        return usb.toString();
    }
    
    /**
     * Wakes a thread waiting on the bound connection.
     */
    final void releaseBoundConnection()
    {
        // Holding the connection's monitor is required for notify, which wakes one thread waiting
        // on it.
        synchronized(m_connection) {
            m_connection.notify();
        }
    }
    
    static {
    	//$JVCC-NCS$
    	RETRY_COUNT = 5;
    	//$JVCC-NCS$
    	m_className = WriteTask.class.getName();
    	//$JVCC-NCS$
    	m_downloadManager = DownloadManager.getDownloadManager();
    	//$JVCC-NCS$
    	BLOCK_SIZE = 512;
    	//$JVCC-NCS$
    	THREAD_WAIT_TIME = 100;
    	//$JVCC-NCS$
    	m_connectionLog = ConnectionManager.getConnectionLogListener();
     }
}
