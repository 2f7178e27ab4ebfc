/*
 * Carries the bytes of one response message back to the requesting peer. Bytes go into either an
 * in-memory transformer stream or the message's bound response stream, and the pending Message is
 * sent through the ConnectionManager once. In bound mode it is sent on the first write. Otherwise
 * it is sent when the byte count passes Message.MAX_CONCRETE_DATA_LENGTH, or at close for smaller
 * payloads. setPendingMessage must be called before any write or close, because the first
 * checkStream reads the message's target address. Every write, close and timeout stamps
 * m_lastActivityTime, and hasExpired and getTimeoutTime measure the idle limit from it.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.WriteableInputStream;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.NoStreamException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.error.system.StreamTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * This class services as the output stream for downloads to the remote peer.
 * 
 */
public final class ManagedOutputStream extends OutputStream implements Timeoutable {
  /**
   * Idle clock for the timeout: hasExpired compares the current time against it, and
   * getTimeoutTime adds the limit to it.
   */
  private long m_lastActivityTime;
	private long m_writeStart;
	private long m_lastWriteTime;
	private boolean m_isClosed = false;
	public static final long DEFAULT_TIMEOUT_LENGTH = 5 * 60 * 1000;
	/**
	 * Static, so setTimeoutLength changes the limit for every instance at once, including streams
	 * already open.
	 */
	private static long WRITE_TIMEOUT_LENGTH = DEFAULT_TIMEOUT_LENGTH;
	private static final ConnectionManager m_connectionManager = ConnectionManager.getConnectionManager();
	private boolean m_hasWriteStarted;
	private OutputStream m_outputStream;
	private final WriteableInputStream m_transformer;
	private long m_bytesWritten;
	private Message m_message;
	/**
	 * Set only by sendMessage, and checked by both doSendMessage and close, so the write and close
	 * paths send the message at most once.
	 */
	private boolean m_messageSent;
	private boolean m_isLocal;
	private static final DownloadManager m_downloadManager = DownloadManager.getDownloadManager();
  private final boolean m_isBoundMode;

  private final ByteArrayOutputStream m_responseBuffer;


  protected ManagedOutputStream(boolean bound){
    m_isBoundMode = bound;
    
    // Outside bound mode the written bytes collect in a WriteableInputStream that later becomes
    // the message source. In bound mode the transformer stays null and writes go to
    // m_outputStream, which setPendingMessage supplies.
    if(!m_isBoundMode){
      m_transformer = new WriteableInputStream();
    }else{
      m_transformer = null;
    }
    m_responseBuffer = new ByteArrayOutputStream();
    
    m_lastActivityTime = System.currentTimeMillis();
  }

	public void close() throws IOException {
		if (m_isClosed)
			return;
		// Even a close with no prior write runs the first-call setup in checkStream, which decides
		// whether the target is local.
		checkStream();
    
    if(!m_isBoundMode)
		  m_transformer.closeWrite();

    m_lastActivityTime = System.currentTimeMillis();
    
    // Payloads of at most MAX_CONCRETE_DATA_LENGTH bytes never triggered a send during writes, so
    // they are sent here, once the transformer has been write-closed and holds the complete data.
    if(m_bytesWritten <= Message.MAX_CONCRETE_DATA_LENGTH &&
      !m_messageSent                                      &&
      !m_isLocal                                          &&
      !hasExpired()){

      try{
        sendMessage();
      }catch(Exception oe){
        throw new TLIOException(new NoStreamException());
      }
    }
    
		m_connectionManager.stopMonitoringItem(this);
    // Wakes one thread waiting on the attached output stream's monitor, if any.
    if(m_outputStream != null){
		  synchronized(m_outputStream){
			  m_outputStream.notify();
		  }
    }
		m_isClosed = true;
	}

	public void flush() throws IOException {
		// Do nothing
	}

	/**
	 * The single byte is wrapped in a one-element array so both sinks receive an array write.
	 */
	public void write(int data) throws IOException {
		checkStream();
		byte[] b = new byte[1];
		b[0] = (byte) data;
    if(m_isBoundMode){
      m_outputStream.write(b);
    }else{
		  m_transformer.write(b);
    }
    
    m_lastActivityTime = System.currentTimeMillis();
		m_lastWriteTime = m_lastActivityTime;
		m_bytesWritten++;
    
    // In bound mode this fires on the first write; otherwise it fires once the running total
    // exceeds the threshold for a non-local target.
    if(doSendMessage()){
      try{
        sendMessage();
      }catch(Exception oe){
        throw new TLIOException(new NoStreamException());
      }
    }
	}

	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		checkStream();
    if(m_isBoundMode){
		  m_outputStream.write(data, offset, length);
    }else{
      m_transformer.write(data, offset, length);
    }
    m_lastActivityTime = System.currentTimeMillis();
    
		m_lastWriteTime = m_lastActivityTime;
		// The length is added exactly as passed, so the count reflects what the caller asked to
		// write.
		m_bytesWritten += length;

    if(doSendMessage()){
      try{
        sendMessage();
      }catch(Exception oe){
        throw new TLIOException(new NoStreamException());
      }
    }
	}

	/**
	 * Stops monitoring, signals the transformer when there is one, and reports the timeout for the
	 * pending message only if an output stream was attached.
	 */
	public final void timeout(int timeoutCause) {
		m_lastActivityTime = System.currentTimeMillis();
		m_connectionManager.stopMonitoringItem(this);
    if(m_transformer != null)
		  m_transformer.timeout();
    if(null != m_outputStream){
		  m_connectionManager.timeoutStream(m_message, timeoutCause);
    }
	}

	private void checkStream() throws IOException {
		// The first call records the write start time and binds a local target. This requires
		// m_message to be set already.
		if (!m_hasWriteStarted) {
			m_hasWriteStarted = true;
			m_writeStart = System.currentTimeMillis();
			if (ConnectionManager.LOCAL_PEER_ADDRESS.equals(m_message.getTargetPeerAddress())) {
				bindLocal();
				m_isLocal = true;
			}
			else
				m_isLocal = false;
		}
		// The closed and expired checks follow the first-call setup, so every call, including the
		// first, fails once the stream is closed or idle too long.
		if (m_isClosed)
			throw new TLIOException(new StreamClosedException());
		if (hasExpired())
			throw new TLIOException(new StreamTimeoutException());

	}

	public long getBytesWritten() {
		return m_bytesWritten;
	}

	/**
	 * Milliseconds per byte, using integer division: 2000 ms spanning 500 bytes gives 4. With no
	 * bytes written it returns 0 rather than dividing by zero.
	 */
	public long getWriteRate() {
		long rate;
		if (m_bytesWritten == 0)
			rate = 0;
		else
			rate = (m_lastWriteTime - m_writeStart) / m_bytesWritten;
		return rate;
	}

	public long getTimeoutTime() {
		long timeout;
		// a disabled timeout (-1) never falls due
		if (WRITE_TIMEOUT_LENGTH == Long.MAX_VALUE || WRITE_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH)
			timeout = Long.MAX_VALUE;
		else {
			if (m_lastActivityTime == 0)
				m_lastActivityTime = System.currentTimeMillis();
			// With the default of 5 minutes (300000 ms), activity at time t makes the stream due
			// at t + 300000.
			timeout = m_lastActivityTime + WRITE_TIMEOUT_LENGTH;
		}
		return timeout;
	}

	public boolean hasExpired() {
		boolean timedout;
		if (WRITE_TIMEOUT_LENGTH == NO_TIMEOUT_LENGTH)
			timedout = false;
		else if ((System.currentTimeMillis() - m_lastActivityTime) > WRITE_TIMEOUT_LENGTH)
			timedout = true;
		else
			timedout = false;
		return timedout;
	}

	void setOutputStream(OutputStream outputStream) {
		// Once the stream has expired, a late stream is ignored and no waiter is woken.
		if (hasExpired())
			return;
		m_outputStream = outputStream;
		synchronized (this) {
			try {
				this.notify();
			} catch (IllegalMonitorStateException IMSE) {
			}
		}
	}

	public void setPendingMessage(Message message) {
		m_message = message;
    // A bound-mode message brings its own response stream, so writes have a sink as soon as the
    // message is set.
    if(message.getMode() == ManagerFacade.MODE_BOUND)
		  m_outputStream = message.getBoundResponseStream();
	}

	/**
	 * @param timeout
	 *            Set to 0 or less to disable timeouts
	 */
	public static void setTimeoutLength(long timeout) {
		// For example, 0 or -5 disables timeouts for all streams, while 60000 sets a one-minute
		// limit.
		if (timeout <= 0)
			WRITE_TIMEOUT_LENGTH = NO_TIMEOUT_LENGTH;
		else
			WRITE_TIMEOUT_LENGTH = timeout;
	}

	private void sendMessage() throws IOException {
    boolean doScan;
		//Block, if needed, until another sendMessage Call has completed
		synchronized (m_message) {
			// A scan is requested only for small, non-bound payloads.
			doScan = (m_bytesWritten <= Message.MAX_CONCRETE_DATA_LENGTH) && (m_message.getMode() != ManagerFacade.MODE_BOUND);
	    //Outside bound mode the transformer becomes the message source
			if (m_message.getMode() != ManagerFacade.MODE_BOUND)
				m_message.setSourceInputStream(m_transformer, doScan);
			else {
				// In bound mode this waits on the message's monitor for the previous response, for
				// at most the remaining timeout. With timeouts disabled, that remaining time is
				// close to Long.MAX_VALUE.
				if (m_message.isPending()) {
					//Don't send another message until the previous response is finished
					try { // wait the rest of the timeout length
						long timeToWait = getTimeoutTime() - System.currentTimeMillis();
						m_message.wait(timeToWait);
					}
					catch (InterruptedException ie) {
						throw new InterruptedIOException("Interrupted while sending message");
					}
				}
			}

      if (m_message.getMode() != ManagerFacade.MODE_BOUND)
				m_message.setPending(true);
			m_message.setOperation(Message.OPERATION_RESPONSE);
			// The synchronous send runs while the message lock is held, so concurrent sends for
			// the same message are serialized.
			m_connectionManager.sendSyncMessage(m_message);
			m_messageSent = true;
		}
	}


	/**
	 * Associates this stream with any pending response by the same message identifier.
	 */
	private final void bindLocal() {
		// Takes the response input stream registered under this message id and feeds it from the
		// transformer, so a local reader receives the written bytes without going through the
		// network.
		ManagedInputStream mis = (ManagedInputStream) m_downloadManager.popResponseInputStream(m_message.getId());
    mis.setInputStream(m_transformer, false);
	}


  private final boolean doSendMessage(){
    // Returns true for bound mode until the message is sent. Otherwise it returns true only when
    // the total exceeds the threshold, nothing has been sent yet and the target is not local.
    boolean retVal = (m_message.getMode() == ManagerFacade.MODE_BOUND) && !m_messageSent;
    if(!retVal)
      return (m_bytesWritten > Message.MAX_CONCRETE_DATA_LENGTH) && !m_messageSent && !m_isLocal;
    return retVal;
  }


}
