package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.error.eis.ResultSetClosedException;
import com.drabenix.remoteconnector.jca.EISResourceException;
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
 * Wraps a MessageInputStream and registers itself as a listener on it. Meta-data and exception
 * messages read from the stream therefore arrive here through notifyChangeEvent, instead of being
 * pulled by this class.
 */
public final class ResultSet
	implements java.io.Serializable, EventListener
{
	//-----------
	//-- data --
	//-----------
	private final MessageInputStream m_sourceInputStream;
    /**
     * Warnings form a chain through ResourceWarning.setLinkedWarning. Head is what getWarnings
     * returns and tail is where new warnings are attached. Both are null when there are no
     * warnings.
     */
    private ResourceWarning m_resourceWarningsHead;
    private ResourceWarning m_resourceWarningsTail;
    private final Interaction m_interaction;
    private boolean m_closed;
    private String m_requestID;
    private String m_sessionID;
    private ResultSetMetaData m_resultSetMetaData;
	
	
	//-------------------
	//-- constructor --
	//-------------------
	public ResultSet(Interaction a_interaction, MessageInputStream a_sourceInputStream)
	{
        m_interaction = a_interaction;
		m_sourceInputStream = a_sourceInputStream;
        // Without this registration, notifyChangeEvent would never run, so m_resultSetMetaData
        // would stay null and no warnings would be collected.
        m_sourceInputStream.addListener(this);
        m_closed = false;

        m_sessionID = null;
        m_requestID = null;
        
    } //-- ResultSet(Interaction a_interaction, MessageInputStream a_sourceInputStream) --
    

    /**
     * This method adds the given warning to the internal warning list
     * maintained within this result set.  If this method is not
     * overridden to perform different logic or a different method,
     * this method should only be called by
     * the various interaction style implementations, that is, the
     * input-record-and-output-record implementation, the input-record
     * only implementation, the output-record only implementation.
     *
     * @param a_warning - the warning object to add
     */
    public final void addWarning(ResourceWarning a_warning)
	{
        // Empty chain: the first warning becomes both head and tail.
        if (m_resourceWarningsTail == null)
		{
            m_resourceWarningsHead = a_warning;
            m_resourceWarningsTail = a_warning;
        }
		else
		{
            // If the tail already carries a linked warning, the tail moves one link forward before
            // the new warning is attached after it. The tail field is not set to a_warning in this
            // branch.
            ResourceWarning linkedWarning = m_resourceWarningsTail.getLinkedWarning();
            if (linkedWarning != null)
				m_resourceWarningsTail = linkedWarning;

            m_resourceWarningsTail.setLinkedWarning(a_warning);
        }
    } //-- addWarning(ResourceWarning a_warning) --


	/**
     * A method to return the underlying input stream upon which
     * is encapsulated by this result set.
     *
     * @return InputStream an input stream instance
     */
    public final InputStream getBinaryStream()
        throws ResourceException
    {
        // Only this accessor checks the closed flag. Warnings, identifiers, meta-data and the
        // interaction stay readable after close().
        if (m_closed)
        {
            throw new EISResourceException(new ResultSetClosedException());
        }

        return m_sourceInputStream;
    } //-- getBinaryStream() --


	/**
     * This method returns the Interaction that was used to result this
     * ResultSet.
     *
	 * @return Interaction this ResultSet's Interaction
     */
    public final Interaction getInteraction()
	{
        return m_interaction;
    } //-- getInteraction() --


	/**
     * This method retrieves the resource warnings in an encapsulated
     * ResourceWarning object.
     *
	 * @return ResourceWarning the head of the resource warnings linked
     *     warnings
     */
    public final ResourceWarning getWarnings()
	{
        return m_resourceWarningsHead;
    } //-- getWarnings --

	
	/**
     * This method clears all persisted resource warnings from the
     * result set.
	 */
    public final void clearWarnings()
	{
        m_resourceWarningsHead = null;
        m_resourceWarningsTail = null;
    } //-- clearWarnings() --


	/**
     * A call to this method returns the Request Identifier for the request
     * that resulted this <code>ResultSet</code>.
     *
	 * @return String the Request ID for the request that resulted this
     *     <code>ResultSet</code>
     */
    public final String getRequestID()
	{
        return m_requestID;
    } //-- getRequestID() --


	/**
     * A call to this method returns the Session Identifier for the session
     * that resulted this <code>ResultSet</code>.
     *
	 * @return String the Session ID for the session that resulted this
     *     <code>ResultSet</code>
     */
    public final String getSessionID()
	{
        return m_sessionID;
    } //-- getSessionID() --


    /**
     * A call to this method returns the meta-data associated with the
     * result set.  This will cause the network I/O to occur between the
     * application and the remote-connector if the meta-data has not
     * yet been cached.<br>
     * The meta-data that is returned is represented as a <code>ResultSetMetaData</code>
     * object.  This object provides convenience methods for querying the meta-data
     * for the result set encapsulated inside this result set.
     *
	 * @return ResultSetMetaData an object reference which wraps the meta-data
     *     information for the result set
     */
    public final ResultSetMetaData getMetaData()
        throws ResourceException
    {
        // Meta-data is fetched at most once per result set. After the first success it is served
        // from the field with no further I/O. If updateMetaData completes without the stream
        // firing event code 1, null is returned.
        if (m_resultSetMetaData == null)
        {
            //-- fetch first block of data from socket --
            //-- this has the side effect of reading
            //-- the ResultSetMetaData instance from
            //-- the socket
            try
            {
                //-- throws an IOException
                m_sourceInputStream.updateMetaData();
            }
            catch (IOException ioE)
            {
                // Wrapped so callers only ever see ResourceException from stream failures.
                throw new EISResourceException(ioE);
            }
        } //-- end metaData null check --

        return m_resultSetMetaData;
    } //-- getMetaData() --

    //--------------------------------
    //-- other convenience methods --
    //--------------------------------

    /**
     * <p>A call to this method closes the <code>ResultSet</code>, and releases
     * resources associated with this object.  Resources allocated by the
     * interaction object will be lazily de-allocated when the Interaction
     * itself is <code>close</code>d.</p>
     *
     */
    public final void close()
	{
        //-- clear resource warnings --
        clearWarnings();

        //-- close the input stream --
        try
		{
            // A failure while closing the stream is ignored. The result set is marked closed
            // either way, so getBinaryStream throws from now on.
            m_sourceInputStream.close();
        }
        catch (IOException ignore) {}

        //-- mark the result set closed --
        m_closed = true;
    } //-- close() --

	
	/**
	 * This method processes an event, and is typically called from the
	 * event notifier object whose event this event listener is subscribed
	 * to.
	 *
	 * @param a_notifier The source of the event
	 * @param a_event The event object, which may be cast to return
	 * the source event's event properties
	 */
	public final void notifyChangeEvent(EventNotifier a_notifier, Event a_event)
	{
        // Events that are not MessageEvents fail the cast and are dropped silently.
        try
		{
            MessageEvent messageEvent = (MessageEvent) a_event;
            Message message = messageEvent.getMessage();
            int eventCode = messageEvent.getEventCode();

            // Only two codes are handled: 1 builds the meta-data wrapper that getMetaData returns,
            // and 2 appends a warning.
            switch (eventCode)
			{
                //-- meta-data was read --
                case MessageEvent.METADATA:
                    m_resultSetMetaData = new ResultSetMetaData(message.getMetaData());
                    break;

                //-- an exception was read --
                case MessageEvent.EXCEPTION:
                    // The warning text prefers the nested message's text. It falls back to the
                    // throwable's message only when there is no nested message.
                    ResourceWarning warning = new ResourceWarning(
                            (message.getMessage() == null ? message.getThrowable().getMessage() :
                            message.getMessage().getMessage()));
                    addWarning(warning);
                    break;

                // Unknown codes are only reported when assertions are enabled. Otherwise they are
                // ignored.
                default:
                    assert false: "Error: The event code '" + eventCode + "' was not recognized by " +
                        "the event handler.";
            }
        }
        catch (ClassCastException ignore)
		{}
	} //-- notifyChangeEvent() --


	//---------------------
	//-- package methods --
	//---------------------

    /**
     * A package level access method used to set the request identifier
     * of this <code>ResultSet</code>.
     *
     * @param a_requestID - string request identifier
     */
    final void setRequestID(String a_requestID)
	{
        // Package-private, so the identifiers stay null unless code in this package sets them.
        m_requestID = a_requestID;
    } //-- setRequestID(java.lang.String) --

    /**
     * A package level access method used to set the session identifier
     * of this <code>ResultSet</code>.
     *
     * @param a_sessionID - string session identifier
     */
    final void setSessionID(String a_sessionID)
	{
        m_sessionID = a_sessionID;
    } //-- setSessionID(java.lang.String) --

} //-- ResultSet --
