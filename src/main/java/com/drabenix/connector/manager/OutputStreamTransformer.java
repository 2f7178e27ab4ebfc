/*
 * Turns bytes pushed by a writer thread into a blocking InputStream for a reader thread. transform
 * appends written bytes to a pending ByteArrayOutputStream, which is also the lock and wait/notify
 * monitor that every method shares. Readers consume one chunk at a time from m_buffer; when it
 * runs out, reloadBuffer takes everything pending as the next chunk and empties the pending
 * buffer. close and timeout end the stream, waking a blocked reader, which then sees end of stream
 * or a StreamTimeoutException. reset drops all buffered data, so the next transform call becomes
 * the new chunk directly.
 */
package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.CopyFailedException;
import com.drabenix.error.system.StreamInterruptException;
import com.drabenix.error.system.StreamTimeoutException;
import com.drabenix.util.log.LogManager;
import com.drabenix.util.log.TraceLog;
import com.drabenix.util.log.XmlLogEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Priority;

public final class OutputStreamTransformer
	extends InputStream {
/**
 * Holds bytes written but not yet moved into the chunk. It is also the monitor that every blocking
 * step waits and notifies on, so both buffers are only touched while holding it.
 */
private final ByteArrayOutputStream m_data = new ByteArrayOutputStream();
/**
 * Holds the chunk currently being read. It starts empty rather than null, so the first read goes
 * straight to reloadBuffer; only reset makes it null.
 */
private byte[] m_buffer = new byte[0];
/**
 * Index of the next unread byte in m_buffer; it equals the chunk length once the chunk is used up.
 */
private int m_bufferCursor;
/**
 * Stores whether this stream is closed
 */
private boolean m_isClosed;
/**
 * Stores whether this stream is timed out
 */
private boolean m_isTimedOut;
private boolean m_isWriterWaiting;
/**
 * These are running totals of bytes accepted by transform and handed out by the reads; available
 * reports their difference.
 */
private int m_bytesWritten;
private int m_bytesRead;

protected OutputStreamTransformer() {
}

/**
 * Appends the raw data to the stream without transformation.
 */
public final void transform(byte[] data)
	throws IOException {
	transform(data, 0, data.length);
}

/**
 * A null or zero-length array is ignored. When reset has cleared the chunk, the written bytes
 * become the chunk directly, so a reader blocked in readWait gets them without a reload.
 */
public final void transform(byte[] data, int offset, int length) {
	// Weed out any empty outputs
	if (null == data || data.length == 0)return;

	synchronized (m_data) {
		m_data.write(data, offset, length);
		m_bytesWritten += length;
		if (null == m_buffer) {
			m_buffer = new byte[length];
			System.arraycopy(data, offset, m_buffer, 0, length);
			// The bytes are the new chunk, so they are not also left pending.
			m_data.reset();
		}
		// Wakes a reader waiting in reloadBuffer or readWait.
		m_data.notify();
	}
}

/**
 * Counts every byte written and not yet read, pending ones included, not just the rest of the
 * current chunk; while the chunk is null after reset, it reports 0.
 */
public int available()
	throws IOException {
	if (null == m_buffer)
		return 0;
	synchronized (m_data) {
		return m_bytesWritten - m_bytesRead;
	}
}

/**
 * The flag is set before the lock is taken. notify wakes only one waiting reader, which then sees
 * the closed flag and leaves its wait loop.
 */
public void close()
	throws IOException {
	m_isClosed = true;
	synchronized (m_data) {
		m_data.notify();
	}
}

/**
 * Closes the stream and marks it timed out. When reloadBuffer finds the stream closed with nothing
 * pending, it then throws StreamTimeoutException instead of handing back an empty chunk.
 */
public final void timeout() {
	try {
		close();
	}
	catch (IOException ioe) {
	}
	m_isTimedOut = true;
}

public boolean markSupported() {
	return false;
}

/**
 * Returns one byte, waiting for written data if none is buffered
 */
public int read()
	throws IOException {

	synchronized (m_data) {
		if (null == m_buffer)
			readWait();
		// The chunk is used up. The read ends the stream if it is closed with nothing pending;
		// otherwise reloadBuffer blocks until the writer supplies more.
		if (m_bufferCursor >= m_buffer.length) {
			if (m_isClosed && m_data.size() == 0)
				return -1;
			reloadBuffer();
			// An empty chunk comes from reloadBuffer only when closed with nothing pending.
			if (m_buffer.length == 0)
				return -1;
		}
		if (m_isWriterWaiting) {
			m_data.notify();
		}
		m_bytesRead++;
		// Masks the signed byte to 0..255, so a data byte 0xFF, stored as -1, is not mistaken for
		// end of stream.
		return m_buffer[m_bufferCursor++] & 0xFF;
	}
}

public int read(byte[] data)
	throws IOException {
	return read(data, 0, data.length);
}

/**
 * Both logging objects are static, so the single event object is cleared and refilled by whichever
 * stream logs a failed copy.
 */
private static final XmlLogEvent m_logEvent = new XmlLogEvent(OutputStreamTransformer.class.getName());
private static final TraceLog m_traceLog = LogManager.getTraceLog(OutputStreamTransformer.class.getName());

/**
 * Copies buffered data into the target array, waiting for more written data
 * until length bytes are copied or the stream is closed.
 */
public int read(byte[] data, int offset, int length)
	throws IOException {

	int bytesCopied = 0;
	if (null == m_buffer)
		readWait();
	synchronized (m_data) {
		// Refills an exhausted chunk first, so that unreadBufferBytes below counts fresh data.
		if (m_bufferCursor >= m_buffer.length) {
			if (m_isClosed && m_data.size() == 0) {
				bytesCopied = -1;
			} else {
				reloadBuffer();
			}
		}
		int unreadBufferBytes = m_buffer.length - m_bufferCursor;
		try {
			// When the current chunk cannot satisfy the request, its remainder is copied and
			// further chunks are pulled. Example: a request of 10 with 4 bytes unread copies 4,
			// then reloads an 8-byte chunk that covers the remaining 6. That leaves the cursor at
			// 6 and returns 10.
			if (unreadBufferBytes < length) {
				int dataCursor = offset;
				// A copy that overruns either array is logged at FATAL with the sizes involved,
				// then rethrown as a TLIOException wrapping CopyFailedException.
				try {
					System.arraycopy(m_buffer, m_bufferCursor, data, dataCursor, unreadBufferBytes);
				} catch (ArrayIndexOutOfBoundsException e) {
					if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
						m_logEvent.clear();
						m_logEvent.setException(e);
						StringBuffer buffer = new StringBuffer();
						buffer.append("\nSource array length: ");
						buffer.append(Integer.toString(m_buffer.length));
						buffer.append("\nSource cursor position: ");
						buffer.append(Integer.toString(m_bufferCursor));
						buffer.append("\nTarget array length: ");
						buffer.append(Integer.toString(m_buffer.length));
						buffer.append("\nSource cursor position: ");
						buffer.append(Integer.toString(m_bufferCursor));
						buffer.append("\nCopy length: ");
						buffer.append(Integer.toString(length));
						m_logEvent.setData(buffer.toString());
						m_traceLog.fatal(m_logEvent);
					}
					CopyFailedException cfe = new CopyFailedException();
					cfe.setArguments(e.getMessage());
					throw new TLIOException(cfe);
				}
				bytesCopied = unreadBufferBytes; // Copy what we can
				dataCursor += bytesCopied;
				m_bufferCursor += bytesCopied;
				// Each reloadBuffer call may block waiting for the writer. The loop ends only on a
				// full copy or an empty chunk.
				while (bytesCopied < length) {
					reloadBuffer();
					int bytesToGo = length - bytesCopied;
					// An empty chunk means the stream is closed with nothing pending; a read that
					// copied nothing reports -1.
					if (m_buffer.length == 0) {// IsClosed -> we're done
						if (bytesCopied == 0)
							bytesCopied = -1;
						break;
					} else if (m_buffer.length - m_bufferCursor >= bytesToGo) {// Copy the rest of the data
						try {
							System.arraycopy(m_buffer, m_bufferCursor, data, dataCursor, bytesToGo); 
						} catch (ArrayIndexOutOfBoundsException e) {
							if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
								m_logEvent.clear();
								m_logEvent.setException(e);
								StringBuffer buffer = new StringBuffer();
								buffer.append("\nSource array length: ");
								buffer.append(Integer.toString(m_buffer.length));
								buffer.append("\nSource cursor position: ");
								buffer.append(Integer.toString(m_bufferCursor));
								buffer.append("\nTarget array length: ");
								buffer.append(Integer.toString(m_buffer.length));
								buffer.append("\nSource cursor position: ");
								buffer.append(Integer.toString(m_bufferCursor));
								buffer.append("\nCopy length: ");
								buffer.append(Integer.toString(length));
								m_logEvent.setData(buffer.toString());
								m_traceLog.fatal(m_logEvent);
							}
							CopyFailedException cfe = new CopyFailedException();
							cfe.setArguments(e.getMessage());
							throw new TLIOException(cfe);
						}
						m_bufferCursor += bytesToGo;
						bytesCopied += bytesToGo;
						dataCursor += bytesToGo;
						break; // All done
					} else { // Copy what we can and loop
						try {
							System.arraycopy(m_buffer, m_bufferCursor, data, dataCursor, m_buffer.length - m_bufferCursor);
						} catch (ArrayIndexOutOfBoundsException e) {
							if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
								m_logEvent.clear();
								m_logEvent.setException(e);
								StringBuffer buffer = new StringBuffer();
								buffer.append("\nSource array length: ");
								buffer.append(Integer.toString(m_buffer.length));
								buffer.append("\nSource cursor position: ");
								buffer.append(Integer.toString(m_bufferCursor));
								buffer.append("\nTarget array length: ");
								buffer.append(Integer.toString(m_buffer.length));
								buffer.append("\nSource cursor position: ");
								buffer.append(Integer.toString(m_bufferCursor));
								buffer.append("\nCopy length: ");
								buffer.append(Integer.toString(length));
								m_logEvent.setData(buffer.toString());
								m_traceLog.fatal(m_logEvent);
							}
							CopyFailedException cfe = new CopyFailedException();
							cfe.setArguments(e.getMessage());
							throw new TLIOException(cfe);
						}
						bytesCopied += m_buffer.length;
						dataCursor += m_buffer.length;
					}
				}
			} else { // Copy the requested data
				// The chunk holds at least length unread bytes, so one copy serves the whole
				// request without touching the pending data.
				try {
					System.arraycopy(m_buffer, m_bufferCursor, data, offset, length);
					m_bufferCursor += length;
					bytesCopied = length;
				} catch (ArrayIndexOutOfBoundsException e) {
					if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
						m_logEvent.clear();
						m_logEvent.setException(e);
						StringBuffer buffer = new StringBuffer();
						buffer.append("\nSource array length: ");
						buffer.append(Integer.toString(m_buffer.length));
						buffer.append("\nSource cursor position: ");
						buffer.append(Integer.toString(m_bufferCursor));
						buffer.append("\nTarget array length: ");
						buffer.append(Integer.toString(m_buffer.length));
						buffer.append("\nSource cursor position: ");
						buffer.append(Integer.toString(m_bufferCursor));
						buffer.append("\nCopy length: ");
						buffer.append(Integer.toString(length));
						m_logEvent.setData(buffer.toString());
						m_traceLog.fatal(m_logEvent);
					}
					CopyFailedException cfe = new CopyFailedException();
					cfe.setArguments(e.getMessage());
					throw new TLIOException(cfe);
				}
			}
		} finally {
			if (m_isWriterWaiting) {
				m_data.notify();
			}
		}
	}
	m_bytesRead += bytesCopied;
	return bytesCopied;
}

public void reset()
	throws IOException {
	// Discards both the current chunk and all pending written bytes; the next chunk is read from
	// its start.
	m_buffer = null;
	m_bufferCursor = 0;
	m_data.reset();
}

public final boolean isTimedOut() {
	return m_isTimedOut;
}

/**
 * Moves the written data into the read buffer, waiting for data if none is available
 */
private void reloadBuffer()
	throws IOException {
	// The cursor is reset before any wait, so the new chunk is read from its first byte.
	m_bufferCursor = 0;
	synchronized (m_data) {
		// Waits in a loop because wait can return with nothing pending. Once the stream is closed,
		// the next pass returns an empty chunk, or throws if it timed out.
		while (m_data.size() == 0) {
			if (m_isClosed) {
				if (m_isTimedOut)
					throw new TLIOException(new StreamTimeoutException());
				m_buffer = new byte[0];
				return;
			} else {
				// An interrupted wait surfaces as a TLIOException wrapping
				// StreamInterruptException.
				try {
					m_data.wait();
				}
				catch (Exception e) {
					throw new TLIOException(new StreamInterruptException());
				}
			}
		}
		// Takes all pending bytes as one chunk and empties the pending buffer, so the same bytes
		// are not read twice.
		m_buffer = m_data.toByteArray();
		m_data.reset();
	}
}

/**
 * Both reads call this only while the chunk is null, that is, after reset.
 */
private void readWait()
	throws IOException {
	try {
		synchronized (m_data) {
			// Waits for transform to make a chunk. A close without one leaves an empty chunk, which
			// reads as end of stream.
			while (null == m_buffer && !m_isClosed)
				m_data.wait();
			if (null == m_buffer)
				m_buffer = new byte[0];
		}
	}
	catch (InterruptedException e) {
		throw new TLIOException(new StreamInterruptException());
	}
}
}
