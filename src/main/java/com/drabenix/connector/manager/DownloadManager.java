package com.drabenix.connector.manager;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The DownloadManager class stores the headers, data streams and response
 * streams from response messages, keyed by message id, until they are popped
 * or purged.
 */
public final class DownloadManager {

    private final HashMap m_responseInputStreams = new HashMap();

    private final HashMap m_dataStreams = new HashMap();

    private final HashMap m_dataHeaders = new HashMap();

    private static final DownloadManager m_downloadManager = new DownloadManager();

    private static final LogListener LOG_LISTENER = ConnectionManager.getConnectionLogListener();

    private DownloadManager() {

    }

    static final DownloadManager getDownloadManager() {
        return m_downloadManager;
    }

    /**
     * Retains a data stream sent to this client for a specific message id.
     */
    public final void addDataStream(String messageId, InputStream inputStream) {

        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
            String xml_message = new StringBuffer().append("DM: Data stream added for message id ").append(
                    messageId).toString();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        }

        synchronized (m_dataStreams) {
            m_dataStreams.put(messageId, inputStream);
        }

    }

    /**
     * Removes the data stream associated with a specific message id and returns
     * it to the caller. Returns null if no stream is associated with the
     * message.
     */
    public final InputStream popDataStream(String messageId) {

        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
            String xml_message = new StringBuffer().append("DM: Data stream popped for message id ").append(
                    messageId).toString();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        }

        synchronized (m_dataStreams) {
            return (InputStream) m_dataStreams.remove(messageId);
        }

    }

    /**
     * Retains a response stream sent to this client for a specific message id.
     */
    public final void addResponseInputStream(String messageId, InputStream inputStream) {

        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
            String xml_message = new StringBuffer().append("DM: Response stream added for message id ").append(
                    messageId).toString();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        }

        synchronized (m_responseInputStreams) {
            m_responseInputStreams.put(messageId, inputStream);
        }

    }

    /**
     * Removes the response stream associated with a specific message id and
     * returns it to the caller. Returns null if no stream is associated with
     * the message.
     */
    public final InputStream popResponseInputStream(String messageId) {

        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
            String xml_message = new StringBuffer().append("DM: Response stream popped for message id ").append(
                    messageId).toString();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        }

        synchronized (m_responseInputStreams) {
            return (InputStream) m_responseInputStreams.remove(messageId);
        }

    }

    /**
     * Retains the data header sent to this client for a specific message id.
     */
    public final void addDataHeader(String messageId, byte[] header) {

        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
            String xml_message = new StringBuffer().append("DM: Data header added for message id ").append(
                    messageId).toString();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        }

        synchronized (m_dataHeaders) {
            m_dataHeaders.put(messageId, header);
        }

    }

    /**
     * Removes the data header associated with a specific message id and returns
     * it to the caller. Returns an empty array if no header is associated with
     * the message.
     */
    public final byte[] popDataHeader(String messageId) {

        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
            String xml_message = new StringBuffer().append("DM: Data header popped for message id ").append(
                    messageId).toString();
            event.set("message", xml_message);
            ConnectionManager.logConnectionEvent(event);
        }

        byte[] dataHeader;
        synchronized (m_dataHeaders) {
            dataHeader = (byte[]) m_dataHeaders.remove(messageId);
        }
        return dataHeader == null ? EMPTY_BYTE_ARRAY : dataHeader;
    }

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Purges all resources stored for the given message id.
     * The data stream, if any, is closed.
     */
    public final void purge(String messageId) {

        InputStream dataStream;
        synchronized (m_dataStreams) {
            dataStream = (InputStream) m_dataStreams.remove(messageId);
        }

        if (null != dataStream) {
            try {
                dataStream.close();
            } catch (IOException ioe) { // NOPMD
                // ignore
            }
        }

        synchronized (m_responseInputStreams) {
            m_responseInputStreams.remove(messageId);
        }

        synchronized (m_dataHeaders) {
            m_dataHeaders.remove(messageId);
        }
    }

}
