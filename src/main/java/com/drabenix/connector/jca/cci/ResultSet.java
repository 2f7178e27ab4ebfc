package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.error.eis.ResultSetClosedException;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;
import com.drabenix.util.io.Message;
import com.drabenix.util.io.MessageEvent;
import com.drabenix.util.io.MessageInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.ResourceWarning;

/**
 * <code>ResultSet</code> wraps the binary input stream resulting from
 * the input request.
 */
public final class ResultSet
    implements Serializable, EventListener
{
    private final MessageInputStream m_sourceInputStream;
    private ResourceWarning m_resourceWarningsHead;
    private ResourceWarning m_resourceWarningsTail;
    private final Interaction m_interaction;
    private boolean m_closed;
    private String m_requestID;
    private String m_sessionID;
    private ResultSetMetaData m_resultSetMetaData;

    public ResultSet(Interaction interaction, MessageInputStream inputStream) {
        m_interaction        = interaction;
        m_sourceInputStream  = inputStream;
        // Registers this object so metadata and exception events from its own stream arrive at
        // notifyChangeEvent.
        m_sourceInputStream.addListener(this);
        m_closed             = false;
        m_sessionID          = null;
        m_requestID          = null;
    }

    /**
     * Add a resource warning in a list.
     * @param resourceWarning.
     */
    public final void addWarning(ResourceWarning resourceWarning) {
        if (m_resourceWarningsTail == null) {
        	// On the first warning, head and tail point to it. getWarnings always returns the
        	// first one added until clearWarnings.
        	m_resourceWarningsTail = m_resourceWarningsHead = resourceWarning;
        } else {
        	ResourceWarning warning = m_resourceWarningsTail.getLinkedWarning();
        	m_resourceWarningsTail = (warning != null) ? warning : m_resourceWarningsTail;
        	m_resourceWarningsTail.setLinkedWarning(resourceWarning);
        }
    }

    /**
     * Return input stream.
     */
    public final InputStream getBinaryStream() throws ResourceException {
        // After close, access fails with EISResourceException wrapping ResultSetClosedException.
        if (m_closed)
            throw new EISResourceException(new ResultSetClosedException());
        return m_sourceInputStream;
    }

    /**
     * Return the Interaction that created this ResultSet.
     *
     * @return This interaction that created this ResultSet.
     */
    public final Interaction getInteraction() {
        return m_interaction;
    }

    /**
     * Return the first resource warning.
     *
     * @return The first resource warning added.
     */
    public final ResourceWarning getWarnings() {
        return m_resourceWarningsHead;
    }

    /**
     * Clear all resource warning.
     *
     */
    public final void clearWarnings() {
    	m_resourceWarningsHead = null;
    	m_resourceWarningsTail = null;
    }

    public final String getRequestID() {
        return m_requestID;
    }

    public final String getSessionID() {
        return m_sessionID;
    }

    public final ResultSetMetaData getMetaData()
        throws ResourceException {
    	// The field is assigned only in notifyChangeEvent for event code 1. If no such event
    	// arrives, null is returned and the next call retries updateMetaData.
    	if (m_resultSetMetaData == null) {
            try {
            	m_sourceInputStream.updateMetaData();
            } catch (IOException e) { throw new EISResourceException(e); }
    	}

    	return m_resultSetMetaData;

    }

    /**
     * Close the resource. It is strongly suggested that this
     * method be called when the resource is no longer required.
     */
    public final void close() {
    	// Warnings are dropped and IOException from the stream is ignored. The closed flag is set
    	// even if closing the stream failed.
    	clearWarnings();
        try {
        	m_sourceInputStream.close();
        } catch (java.io.IOException e) { }

        m_closed = true;
    }

    /**
     * Handle input events.
     * @param notifier The event notifier.
     * @param e The Event that occurred.
     */
    public final void notifyChangeEvent(EventNotifier notifier, Event e) {
    	try {
    		MessageEvent event = (MessageEvent) e;
    		Message message = event.getMessage();
    		int eventCode = event.getEventCode();
    		// Non-MessageEvent events are ignored by the ClassCastException catch. Unknown codes
    		// only fail when assertions are enabled.
    		switch (eventCode) {

            // metadata event
            case MessageEvent.METADATA:
        	    m_resultSetMetaData = new ResultSetMetaData(message.getMetaData());
                break;

            // exception event
            case MessageEvent.EXCEPTION:
                // Uses the wrapped message's text when present, otherwise the Throwable's message.
                ResourceWarning rw = new ResourceWarning((message.getMessage() == null) ? message.getThrowable().getMessage() : message.getMessage().getMessage());
                addWarning(rw);
                break;

            default:
            	assert false : "Error: The event code '"+eventCode
                        +"' was not recognized by the event handler.";
            }
    	} catch (java.lang.ClassCastException cce) { }
    }

	/**
	 * Package-private. Request and session IDs stay null until set here.
	 */
	final void setRequestID(String requestID) {
		m_requestID = requestID;
	}

	final void setSessionID(String sessionID) {
		m_sessionID = sessionID;
	}
}
