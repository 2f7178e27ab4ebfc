package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.NoStreamException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.error.system.StreamTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class ManagedOutputStream extends OutputStream implements Timeoutable {
	
	private boolean m_isClosed   = false;
	private final   WriteableInputStream m_transformer;
	private boolean m_hasWriteStarted;
	private boolean m_messageSent;
	private boolean m_isLocal;
	private OutputStream m_outputStream;
	
	private long m_lastWriteTime; 
	private long m_bytesWritten;
	private Message m_message;
	private long m_writeStart;
	private long m_lastActivityTime;
	
	private static final DownloadManager m_downloadManager;
	// the amount of time to wait in milliseconds if blocked on 
	//the underlying stream associated with the service.
	public static final long DEFAULT_TIMEOUT_LENGTH = 300000;
	private static long WRITE_TIMEOUT_LENGTH = DEFAULT_TIMEOUT_LENGTH;
	private static final ConnectionManager m_connectionManager;

	static
	{
		m_connectionManager = ConnectionManager.getConnectionManager();
		m_downloadManager = DownloadManager.getDownloadManager();
	}

    private final boolean m_isBoundMode;
    private final ByteArrayOutputStream m_responseBuffer;
    
	/**
	 * Create a new ManagedOutputStream.
	 * 
	 */
	protected ManagedOutputStream(boolean isBoundMode)
	{
        m_isBoundMode =  isBoundMode;
        
		if(!m_isBoundMode)
			m_transformer = new WriteableInputStream();
		else
			m_transformer = null;
        m_responseBuffer = new ByteArrayOutputStream();
		m_lastActivityTime = System.currentTimeMillis();
	}

	/** 
	 * Closes the output stream.  If the data has been cached,
	 * the request is processed.
	 * @exception IOException
	 */
	public void close() throws IOException
	{
		if(m_isClosed)
			return;
		checkStream();
        if(!m_isBoundMode)
		    m_transformer.closeWrite();
        
		m_lastActivityTime = System.currentTimeMillis();
		if(m_bytesWritten <= Message.MAX_CONCRETE_DATA_LENGTH &&
           !m_messageSent &&
              !m_isLocal && !hasExpired())
		{
			try
			{
				// Stream was closed before any data was sent to the dest peer
				sendMessage();
			}
			catch (Exception e)
			{
				//NOTE:  This may not be an accurate assumption since this method can 
				//get called as a result of a timeout.
				throw new TLIOException(new NoStreamException());
			}
		}
		m_connectionManager.stopMonitoringItem(this);
		if(m_outputStream != null)
			synchronized(m_outputStream)
			{
				m_outputStream.notify();
			}

		m_isClosed = true;
	}

    /**
     * So basically this is a no-op
     *
     */
    public void flush()
 		throws IOException
 	{}

	/** 
	 * Writes a byte to the output stream.
	 * @param data The data to write to the stream.
	 * @exception IOException
	 */
	public void write(int data) throws IOException
	{
		checkStream();
		byte[] b = {(byte)data};
        if(m_isBoundMode)
            m_outputStream.write(b);
        else
            m_transformer.write(b);
		m_lastActivityTime = System.currentTimeMillis();
		m_lastWriteTime = m_lastActivityTime;
		m_bytesWritten++;
		if(doSendMessage())
		{
			try
			{
				// Connection not made before
				// try to send message
				sendMessage();
			}
			catch (Exception e)
			{
				//NOTE:  This may not be an accurate assumption since this method can 
				//get called as a result of a timeout.
				throw new TLIOException(new NoStreamException());
			}
		}
	}

	public void write(byte[] data) throws IOException
	{
		write( data, 0, data.length );
	}

	public void write(byte[] data, int offset, int length) throws IOException
	{
		checkStream();
        if(m_isBoundMode)
            m_outputStream.write(data,offset,length);
        else
            m_transformer.write(data,offset,length);
		m_lastActivityTime = System.currentTimeMillis();
		m_lastWriteTime = m_lastActivityTime;
		m_bytesWritten += length;
		if(doSendMessage())
		{
			try
			{
				// Connection not made before
				// try to send message
				sendMessage();
			}
			catch (Exception e)
			{
				//NOTE:  This may not be an accurate assumption since this method can 
				//get called as a result of a timeout.
				throw new TLIOException(new NoStreamException());
			}

		}
	}

	/**
	 * This method is part of the Timeoutable interface.  It is called when this
	 * stream times out.
	 */
	public final void timeout(int timeoutCause)
	{
		m_lastActivityTime = System.currentTimeMillis();
		m_connectionManager.stopMonitoringItem( this );
		if(m_transformer != null)
			m_transformer.timeout();
		if(null != m_outputStream)
			m_connectionManager.timeoutStream(m_message, timeoutCause);
	}

	/**
	 * private method to stall stream so proper exceptions are thrown
	 */
	private void checkStream() throws IOException
	{
		if(!m_hasWriteStarted)
		{
			m_hasWriteStarted = true;
			m_writeStart = System.currentTimeMillis();
			if(ConnectionManager.LOCAL_PEER_ADDRESS.equals(
						m_message.getTargetPeerAddress()))
			{
			    bindLocal();
			    m_isLocal = true;
			}
			else
			    m_isLocal = false;
		}
		// you cannot write to a closed stream!
		if(m_isClosed)
			throw new TLIOException(new StreamClosedException());
		// write have expired
		if(hasExpired())
			throw new TLIOException(new StreamTimeoutException());
	}
    
	/**
	 * Returns the number of bytes this stream has written
	 */
	public long getBytesWritten()
	{
		return m_bytesWritten;
	}
	/**
	 * Returns the number of milliseconds each byte has required
	 * for the stream so far.  If the stream is hanging, this number
	 * could be large.
	 */
	public long getWriteRate()
	{
		return ( m_bytesWritten == 0 ) ? 0 :
					(m_lastWriteTime - m_writeStart) / m_bytesWritten;
	}
	/**
	 * Returns the time when the stream must be serviced or it
	 * will timeout.
	 */
	public long getTimeoutTime()
	{
		// A disabled timeout (-1) is never due, like Long.MAX_VALUE.
		return (WRITE_TIMEOUT_LENGTH == Long.MAX_VALUE || WRITE_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH) ? 
					Long.MAX_VALUE : 
					((m_lastActivityTime == 0) ? (m_lastActivityTime = System.currentTimeMillis()) + WRITE_TIMEOUT_LENGTH : m_lastActivityTime + WRITE_TIMEOUT_LENGTH);
	}

	/**
	 * Returns true if the stream has expired.
	 */
	public boolean hasExpired()
	{
		return (WRITE_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH) ? false :
			(System.currentTimeMillis() - m_lastActivityTime > WRITE_TIMEOUT_LENGTH);
	}

	/**
	 * Sets the underlying output stream and wakes a thread waiting on this stream.
	 */
	void setOutputStream(OutputStream outputStream)
	{
		if(hasExpired())
			return;
		m_outputStream = outputStream;
		synchronized(this)
		{
			try
			{
				notify();
			}
			catch(IllegalMonitorStateException e)
			{
			}
		}
	}

    /**
     * Sets the "current" message on this ManagedOutputStream.
     * This _must_ be called before any of the streams are
     * used.
     */
    public void setPendingMessage(Message message)
    {
        m_message = message;
        // Connection was already made, need to set stream
        if(m_message.getMode()==ManagerFacade.MODE_BOUND)
            m_outputStream = m_message.getBoundResponseStream();
    }

	/**
	 * Sets the amount of time the output stream will wait for its
	 * corresponding input stream to bind.
	 * @param timeout The number of milliseconds to wait for the
	 * InputStream before throwing a StreamTimeoutException; zero or
	 * less disables the timeout.
	 */
	static public void setTimeoutLength( long timeout )
	{
		if(timeout <= 0)
			WRITE_TIMEOUT_LENGTH = NO_TIMEOUT_LENGTH;
		else
			WRITE_TIMEOUT_LENGTH = timeout;
	}

	/**
	 * Processes the request to the appropriate remote peer.
	 */
	private void sendMessage() throws IOException
	{

		synchronized(m_message)
		{
			boolean	doScan = m_bytesWritten <= Message.MAX_CONCRETE_DATA_LENGTH
            &&
            (m_message.getMode() != ManagerFacade.MODE_BOUND);
            
			if(m_message.getMode() != ManagerFacade.MODE_BOUND)
				m_message.setSourceInputStream( m_transformer, doScan );
			else
			{
                if(m_message.isPending())
                {
                    try
                    {
                        long timeToWait = getTimeoutTime() - System.currentTimeMillis();
    					m_message.wait(timeToWait);
                    }
                    catch(InterruptedException ie)
                    {
                        throw new InterruptedIOException("Interrupted while sending message");
                    }

				}
			}
            if(m_message.getMode() != ManagerFacade.MODE_BOUND)
			    m_message.setPending(true);

            m_message.setOperation(Message.OPERATION_RESPONSE);

			m_connectionManager.sendSyncMessage(m_message);

			// Prevent sending message again
			m_messageSent = true;
		}
	}

	/**
	 * Binds the transformer to the waiting ManagedInputStream when in a local upload
	 */
	private final void bindLocal()
	{
		ManagedInputStream mis = (ManagedInputStream)m_downloadManager.popResponseInputStream(m_message.getId());
		mis.setInputStream(m_transformer, false);
	}

    private final boolean doSendMessage()
    {
        boolean retVal = ((m_message.getMode() == ManagerFacade.MODE_BOUND)
        		&&
        		!m_messageSent);
        if(!retVal)
            return m_bytesWritten > Message.MAX_CONCRETE_DATA_LENGTH &&
            		!m_messageSent &&
            			!m_isLocal;
        return retVal;
    }
}
