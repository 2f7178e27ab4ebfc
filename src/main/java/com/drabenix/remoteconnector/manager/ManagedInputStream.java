/*
 * Wraps a physical InputStream that arrives only after a request message has been sent, so a
 * reader can hold the stream before any data exists. The first read calls sendRequest, which sends
 * the message through ConnectionManager and waits on this object until setInputStream,
 * notifyWriteFailed, timeout or close wakes it. Reads then delegate to the physical stream,
 * counting bytes and refreshing m_lastActivityTime, which getTimeoutTime and hasExpired use for
 * timeout monitoring. On an object stream, end of data is followed by a trailing object; a
 * StreamTerminator marks the stream finished. close drains the remaining data in bound mode or for
 * trailer operations, so the shared protocol stream stays aligned.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.LostConnectionException;
import com.drabenix.error.system.NoResponseException;
import com.drabenix.error.system.StreamTimeoutException;
import com.drabenix.error.system.StreamUnavailableException;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;

/** A stream that overrides the blocking classes of some incoming InputStream.
 * The stream is wrapped around an InputStream received from some client and extends
 * the stream's lifetime such that streams can be maintained without corrupting
 * the protocol transfer.
 */
public final class ManagedInputStream extends InputStream implements Timeoutable
{
    /**
     * The physical stream; null until setInputStream runs and set back to null by close and
     * notifyWriteFailed, so a read racing with either hits the NullPointerException path in read.
     */
    private InputStream m_inputStream;
    private boolean m_isClosed = false;
    /**
     * Set once a plain stream returns -1 or an object stream yields a StreamTerminator; after
     * that, both read methods return -1 without touching the physical stream.
     */
    private boolean m_isTerminated;
    /**
     * Set under the lock at the start of close, so a second close returns at once while the first
     * is still draining.
     */
    private boolean m_closePending = false;
    /**
     * Decides whether read must send the request first; setInputStream and notifySendMessageFailed
     * set it so no second request is sent.
     */
    private boolean m_hasReadStarted;
    /**
     * Refreshed by every delegated call; timeouts are measured from this instant.
     */
    private long m_lastActivityTime;
    private boolean m_hasObjectStream;
    /**
     * Recorded by notifySendMessageFailed and rethrown by sendRequest once its wait ends.
     */
    private Exception m_sendMessageFailure;
    private Message m_message;
    private int m_bytesRead;
    /**
     * m_readStart is taken when the request is sent, or by setInputStream if still 0;
     * m_lastReadTime is the time of the last read that returned data; getReadRate uses both.
     */
    private long m_readStart, m_lastReadTime;
    private boolean m_hasTimedOut;
    /**
     * Remains -1 until timeout stores the cause that checkStream turns into a message through
     * ConnectionManager.getTimeoutCause.
     */
    private int m_timeoutCause;
    private short m_operationType;
    /**
     * Scratch buffer for clearInputStream, allocated on first use only.
     */
    private byte[] m_buffer;
    
    private static final ConnectionManager m_connectionManager;
    
    public static final long DEFAULT_TIMEOUT_LENGTH = 300000;
    /**
     * Shared by every instance; setTimeoutLength changes the limit for all streams at once.
     */
    protected static long READ_TIMEOUT_LENGTH = DEFAULT_TIMEOUT_LENGTH;
    private static final String CLOSED_MESSAGE = "Stream has been closed";
    private static final int MAX_BUFFER_SIZE = 4096;
    
    static
    {
        m_connectionManager = ConnectionManager.getConnectionManager();
    }
    
    protected ManagedInputStream()
    {
      m_lastActivityTime = System.currentTimeMillis();
      m_timeoutCause = -1;
    }
    
    public int available() throws IOException
    {
        checkStream();
        
        int available = m_inputStream.available();
        m_lastActivityTime = System.currentTimeMillis();
        
        return available;
    }

    /** This is the public version of the close command. We must clear the
     * InputStream here.
     */
    public void close() throws IOException
    {
    	synchronized (this)
    	{
    		if (m_isClosed || m_closePending)
    			return;
    			
            m_closePending      = true;
            m_lastActivityTime = System.currentTimeMillis ();
            m_connectionManager.stopMonitoringItem (this);
    	}
    	
        // A plain stream is closed outright; an object stream is only drained, and only in bound
        // mode or for trailer operations that have not yet seen their terminator.
        if (null != m_inputStream)
        {
        	if (!m_hasObjectStream)
        	{
        		m_inputStream.close ();
        	}
            else if ((m_message.getMode() == ManagerFacade.MODE_BOUND) ||
            		(m_operationType == Message.OPERATION_TRAILER))
            {
                // we need to clear the stream before returning to ensure
                // protocol correctness. 
            	
            	// If we have already received our StreamTerminator, there
            	// is no need to purge the stream.
            	
            	if (!m_isTerminated)
                {
    	    		synchronized (m_inputStream)
    	    		{
    	    			clearInputStream ();
    	    		}
                }
            }
        }        
        
        if (null != m_inputStream)
        {
	        // Nulling the reference under the physical stream's lock means a concurrent read fails
	        // through the NullPointerException path instead of reading after the drain.
	        synchronized (m_inputStream)
	        {
	        	m_inputStream.notify ();
	        	m_inputStream = null;
	        }
        }
        
        // m_isClosed is set only after draining, and the notify wakes a sendRequest still waiting
        // on this object.
        synchronized (this)
        {
	        m_isClosed = true;
	        notify ();
        }
        
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
        {
          LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
          String xml_message = new StringBuffer().append("Virtual stream closed for message: id=").append(m_message.getId()).append(", bytesTransferred=").append(getBytesRead()).toString();
          event.set("message",xml_message);
          ConnectionManager.logConnectionEvent(event);
        }

    }

    public void mark(int readlimit)
    {
        try {
            checkStream();
        }
        catch (IOException ioe) { return; }
        m_inputStream.mark(readlimit);
        
        m_lastActivityTime = System.currentTimeMillis();
    }

    public boolean markSupported()
    {
        try {
            checkStream();
        }
        catch (IOException ioe) { return false; }
        boolean supported = m_inputStream.markSupported();
        m_lastActivityTime = System.currentTimeMillis();
        
        return supported;
    }

    public int read() throws IOException 
    {
        if (m_isTerminated) {
          if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
          {
            LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
            String xml_message = new StringBuffer().append("Read called on ManagedInputStream after end of stream was detected: id=").append(m_message.getId()).toString();
            event.set("message",xml_message);
            ConnectionManager.logConnectionEvent(event);
          }
            return -1;
      }

        if (!m_hasReadStarted)
        {
          sendRequest();
        }

        checkStream();
                
        int result;
        // A NullPointerException here means the physical stream was nulled by close or
        // notifyWriteFailed between checkStream and this read.
        try {
          result = m_inputStream.read();
        }
        catch (NullPointerException npe) {
            close();
            // if we find that the read has started, then
            // we will return lost connection.
            if (m_hasReadStarted)
              throw new TLIOException (new LostConnectionException ());
            throw new TLIOException (new NoResponseException ());
        }
        finally
        {
            m_hasReadStarted = true;
        }

        // On an object stream, -1 only ends the current block: the next object is read, and only a
        // StreamTerminator ends the stream, passing any config values to ConnectionManager before
        // closing. Any other object leaves the stream unterminated.
        if (result == -1)
        {
          if (m_hasObjectStream)
          {
            // End of stream reached
            try {
              Object object = ((ObjectInputStream) m_inputStream).readObject();
              if (object instanceof StreamTerminator) {
                m_isTerminated = true;
                long[] configData = ((StreamTerminator)object).getConnectionConfigValues();
                if (configData != null)
                {
                  m_connectionManager.updateClientConfig(m_message,configData);
                }
                close();
              }
            } catch (ClassNotFoundException cnfe) {}
          }
          else
              m_isTerminated = true;
          
          // An end of stream before any byte has arrived is reported as an error rather than as an
          // empty stream.
          if (m_bytesRead == 0)
              throw new IOException("The physical stream did not provide any data");
        }
        else
        {
        	// Only reads that return data count toward m_bytesRead and restart the activity clock.
        	m_bytesRead++;
        	m_lastActivityTime = System.currentTimeMillis();
        	m_lastReadTime = m_lastActivityTime;
        }
        
        

      return result;
    }

    public int read(byte data[]) throws IOException
    {
        return read(data, 0, data.length);
    }

    public int read(byte data[], final int offset, final int length)
        throws IOException
    {
        if (m_isTerminated)
        {
          if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
          {
            LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
            String xml_message = new StringBuffer().append("Read called on ManagedInputStream after end of stream was detected: id=").append(m_message.getId()).toString();
            event.set("message",xml_message);
            ConnectionManager.logConnectionEvent(event);
          }
          return -1;
        }
        if (!m_hasReadStarted)
        {
          sendRequest();
        }

        checkStream();
                
        int result;
        try
        {
          result = m_inputStream.read(data, offset, length);
        } catch (NullPointerException npe) {
          close();
          if (m_hasReadStarted)
            throw new TLIOException (new LostConnectionException ());
          throw new TLIOException (new NoResponseException ());
        } finally {
          m_hasReadStarted = true;
        }

        if (result == -1)
        {
            if (m_hasObjectStream)
            {
              try {
                // Same end-of-stream handling as the single-byte read: a trailing StreamTerminator
                // finishes the stream and closes it.
                Object object = ((ObjectInputStream) m_inputStream).readObject();
                if (object instanceof StreamTerminator) {
                  m_isTerminated = true;
                  long[] configData = ((StreamTerminator)object).getConnectionConfigValues();
                  if (configData != null)
                  {
                    m_connectionManager.updateClientConfig(m_message,configData);
                  }
                  close();
                }
              } catch (ClassNotFoundException cnfe) {}
            }
            else
                m_isTerminated = true;
            
            if (m_bytesRead == 0)
                throw new IOException("The physical stream did not provide any data");

        }
        else
        {
        	// result is the number of bytes the physical read returned, e.g. a 4096-byte request
        	// answered with 1000 adds 1000.
        	m_bytesRead += result;
        	m_lastActivityTime = System.currentTimeMillis();
        	m_lastReadTime = m_lastActivityTime;
        }

        return result;
    }

    public void reset() throws IOException
    {
        checkStream();
        m_inputStream.reset();
        
        m_lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Marks the read as started so read will not send again, stores the cause, and times out with
     * the IOException cause; if no stream has arrived, timeout closes this object and wakes
     * sendRequest, which then throws the stored failure.
     */
    public void notifySendMessageFailed (Exception cause)
    {
        synchronized (this)
        {
            m_hasReadStarted = true;
            m_sendMessageFailure = cause;
        }
        
        timeout (ConnectionManager.TIMEOUT_IOEXCEPTION);
    }
    
    public long skip(long length) throws IOException
    {
        checkStream();
        
        long actual = m_inputStream.skip(length);
        m_lastActivityTime = System.currentTimeMillis();
        
        return actual;
    }
    
    /**
     * With a physical stream present, ConnectionManager.timeoutStream handles the rest; otherwise
     * the stream is marked closed here and a waiter in sendRequest is woken. Either way
     * m_hasTimedOut makes later calls fail in checkStream with the recorded cause.
     */
    public final void timeout (int timeoutCause)
    {
    	m_lastActivityTime = System.currentTimeMillis ();
    	m_connectionManager.stopMonitoringItem (this);

        m_hasTimedOut = true;
        m_timeoutCause = timeoutCause;

        if (null != m_inputStream)
            m_connectionManager.timeoutStream(m_message, timeoutCause);
        else
        {
            synchronized (this)
            {
	            m_isClosed = true;
	            notify ();
            }
        }
    }

    final boolean isEndOfStream()
    {
      return (m_isTerminated);
    }

    final synchronized boolean isClosed()
    {
      return (m_isClosed);    	
    }

    /**
     * Reads and discards everything up to -1, then consumes the trailing object of an object
     * stream. Read errors are swallowed so close can continue.
     */
    private final void clearInputStream() {
        assert m_inputStream != null : "ManagedInputStream::clearInputStream(): m_inputStream is null.";
        if (null == m_buffer)
            m_buffer = new byte[MAX_BUFFER_SIZE];
    	
    	try
    	{
            while (m_inputStream.read(m_buffer,0,MAX_BUFFER_SIZE) != -1) 
            {}
            
            if (m_hasObjectStream)
            {
              try {
                ((ObjectInputStream) m_inputStream).readObject();
                m_isTerminated = true;
              } catch (Exception nose) {}
            }
    	}
    	catch (IOException ioe)
    	{
    	}    	
    }
    
    private final boolean hasTimeoutOccurred()
    {
    	return (m_hasTimedOut);
    }

    /**
     * Closed takes precedence over timed out, so a stream closed by timeout reports "Stream has
     * been closed".
     */
    private void checkStream() throws IOException
    {
        if (isClosed())
        	throw new IOException (CLOSED_MESSAGE);
        	
        if (hasTimeoutOccurred())
        	throw new IOException (ConnectionManager.getTimeoutCause (m_timeoutCause));
    }
    
    public long getBytesRead()
    {
        return (m_bytesRead);
    }
    
    public long getReadRate()
    {    	
        // Milliseconds per byte, in integer division: 1000 bytes over 2000 ms gives 2, while 500
        // bytes over 200 ms gives 0.
        return ((0 == m_bytesRead) ? 0 : (m_lastReadTime - m_readStart) / m_bytesRead);
    }
    
    /**
     * Long.MAX_VALUE tells the monitor not to watch this stream. Otherwise, for example, activity
     * at 10,000 with the default 300,000 ms limit gives 310,000.
     */
    public long getTimeoutTime ()
    {
    	// a disabled timeout (-1) never needs monitoring
    	if (READ_TIMEOUT_LENGTH == Long.MAX_VALUE || READ_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH)
    		return Long.MAX_VALUE;
    	
    	if (m_lastActivityTime == 0)
    		m_lastActivityTime = System.currentTimeMillis ();
    	
    	return (m_lastActivityTime + READ_TIMEOUT_LENGTH);
    }
    
    /**
     * Expires only once strictly more than the limit has passed since the last activity: 300,000
     * ms elapsed is not expired, while 300,001 ms is.
     */
    public boolean hasExpired ()
    {
        return (((READ_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH) ||
        	(System.currentTimeMillis() - m_lastActivityTime <= READ_TIMEOUT_LENGTH))
            ? false : true);
    }

    /**
     * Called when the physical stream arrives. Setting m_hasReadStarted stops read from sending
     * the request again, and the notify wakes sendRequest.
     */
    void setInputStream(InputStream inputStream, boolean isObjectStream)
    {
        synchronized (this)
        {
        	if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
        	{
        	  LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
        	  String xml_message = new StringBuffer().append("Physical stream set on ").append(this).append(" for message: id=").append(m_message.getId()).toString();
        	  event.set("message",xml_message);
        	  ConnectionManager.logConnectionEvent(event);
        	}
        	m_inputStream = inputStream;
        	m_hasObjectStream = isObjectStream;
        	m_hasReadStarted = true;
        	
        	if (m_readStart == 0)
        		m_readStart = System.currentTimeMillis ();

        	try
        	{
        		notify ();
        	}
        	catch (IllegalMonitorStateException IMSE) {}        		
        }        
    }
    
    /**
     * Leaves the stream null and wakes sendRequest, which then throws NoResponseException unless a
     * send failure was already recorded.
     */
    final void notifyWriteFailed ()
    {
        synchronized (this)
        {
            m_inputStream = null;
            m_hasObjectStream = false;
            notify ();
        }
    }
    
    public void setPendingMessage (Message message)
    {
        m_operationType = message.getOperation();
        m_message = message;
        if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
        {
          LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
          String xml_message = new StringBuffer().append("Virtual stream created for message: id=").append(m_message.getId()).toString();
          event.set("message",xml_message);
          ConnectionManager.logConnectionEvent(event);
        }
    }
    
    /** Sets the time, in milliseconds, how long the stream will be able to remain
     * blocked while waiting for the next submission.
     * @param timeout The time, in milliseconds, that the stream will wait while blocked.
     */
    public static void setTimeoutLength (long timeout)
    {
    	// Zero or a negative value disables the read timeout.
    	if (timeout <= 0)
    		READ_TIMEOUT_LENGTH = NO_TIMEOUT_LENGTH;
    	else
    		READ_TIMEOUT_LENGTH = timeout;
    }

    /**
     * Only one request per message may be pending at a time. If one is pending, this waits on the
     * message's monitor up to the read timeout, or indefinitely when no positive timeout is set,
     * and fails with a stream timeout if it is still pending. It then marks the message pending
     * and sends it.
     */
    private final void sendMessage () throws IOException
    {
        synchronized (m_message)
        {
        	if (m_message.isPending ())
        	{
        		try
        		{
        			// wait until the pending message is released; -1 means no timeout
        			m_message.wait (READ_TIMEOUT_LENGTH < 0 ? 0 : READ_TIMEOUT_LENGTH);
        		}
        		catch (InterruptedException ie) {
					throw new InterruptedIOException ("Interrupted while sending message");
				}
				           		
				if (m_message.isPending ())
					throw new TLIOException (new StreamTimeoutException ());
        	}

        	m_message.setPending (true);
        }
        
        m_connectionManager.sendSyncMessage(m_message);
    }

    private final void sendRequest ()
        throws IOException
    {
        try
        {
            // send the message, then wait for the physical stream to be set.

            synchronized (this)
            {
                // Sending while holding this object's lock means setInputStream, which needs that
                // lock, cannot deliver its notify before the wait below releases it, so the
                // wake-up is not lost.
                sendMessage ();
                m_readStart = System.currentTimeMillis();
                
                // There is a single wait with no retry loop: after waking, a recorded send failure
                // is reported first, then a still-missing stream.
                if ((null == m_inputStream) && !m_isClosed)
                {
                    try
                    {
                        wait ();
                    }
                    catch (InterruptedException IX)
                    {
                    	throw new TLIOException (new StreamUnavailableException ());
						}
                }

                if (m_sendMessageFailure != null)
                	throw new TLIOException (m_sendMessageFailure);
                
                if (null == m_inputStream)
					 throw new TLIOException (new NoResponseException ());
            }
            

        }
        catch (IOException ioe)
        {
        	if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR))
        	{
        	  LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
        	  event.set("exception",ioe);
        	  ConnectionManager.logConnectionEvent(event);
        	}
            close ();
            throw new TLIOException (new LostConnectionException (ioe));
        }
    }
}
