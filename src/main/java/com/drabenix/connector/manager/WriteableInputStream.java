package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.PrematureClosedException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.error.system.StreamInterruptException;
import com.drabenix.util.HeadRemoveArrayList;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * The finite WriteableInputStream.
 *
 * <p>Unlike a PipedInputStream, it may be set to size limited by a <tt>governor</tt>.
 * The governor is rendered by the number of bytes that will be
 * accepted before a write is blocked. Once the amount of data falls
 * under the <tt>governor</tt> then writing may continue.</p>
 * <p>If a <tt>governor</tt> is set, then the maximum write buffer size must be less
 * than the <tt>governor</tt>.</p>
 *
 *@see java.io.InputStream
 */
public final class WriteableInputStream extends InputStream
{

    /**
     * The default governor.
     *
     * @see WriteableInputStream#WriteableInputStream()
     * @see WriteableInputStream#WriteableInputStream(int, int)
     */
    public static final int DEFAULT_GOVERNOR = 65536;
    

    /**
     * No governor.
     *
     * @see WriteableInputStream#WriteableInputStream(int, int)
     */
    public static final int NO_GOVERNOR = 0;
    

    /**
     * The default size of the write buffer.
     *
     * @see WriteableInputStream#WriteableInputStream()
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    




    /** The lock on the governor. */
    private final Object m_governLock;

    /** The queue in which data is maintained. */
    private final List m_writeBufferQueue;

    /** Total number of bytes written onto the queue but not yet read. */
    private long m_totalBytesQueued;

    /** The local buffer in which writes are compiled. */
    private final ByteArrayOutputStream m_writeBuffer;

    /** The maximum size of the write buffer. */
    private int m_maximumWriteBufferSize;

    /** Is the read stream closed. */
    private boolean m_readStreamClosed;

    /** IS the write stream closed. */
    private boolean m_writeStreamClosed;

    /** The local buffer data is read into. */
    private byte[] m_readBuffer;

    /** Where the data has been read to. */
    private int m_readBufferCursor;

    private boolean m_timedOut;

    private Thread m_readerThread;

    /** The total number of bytes queued since instantiation. */
    private int m_totalBytesWritten;

    /** The total number of bytes dequeued since instantiation. */
    private int m_totalBytesRead;

    /** The maximum size of the queue. */
    private int m_maximumInMemory;

    /** The governor. */
    private int m_queueGovernor;

    /** A flag indicating that the governor has been reached. */
    private boolean m_queueGoverned;

    /** A counter indicating the number of times the governor has been invoked. */
    private int m_queueGovernorHits;

    /** A flag indicating that write was called. */
    private boolean m_wasWriteCalled;


    /**
     * Constructor.
     *
     * <p>Creates a WriteableInputStream with the default <tt>governor</tt> and write buffer size.</p>
     * @see com.drabenix.connector.manager.WriteableInputStream#DEFAULT_GOVERNOR
     * @see com.drabenix.connector.manager.WriteableInputStream#DEFAULT_BUFFER_SIZE
     */
    public WriteableInputStream()
    {
        this(DEFAULT_GOVERNOR, DEFAULT_BUFFER_SIZE);
    }


    /**
     * Constructor.
     *
     * @param governor
     *      the maximum amount of unspooled data that can live in memory,
     *      NO_GOVERNOR indicates no limit.
     * @param maximumWriteBufferSize
     *      the size of the maximum write buffer
     * @see com.drabenix.connector.manager.WriteableInputStream#NO_GOVERNOR
     */
    public WriteableInputStream(int governor, int maximumWriteBufferSize)
    {
        if (governor != NO_GOVERNOR && maximumWriteBufferSize >= governor) {
            throw new IllegalArgumentException("Write buffer size must be less than the govenor.");
        }
        m_maximumWriteBufferSize = maximumWriteBufferSize;
        m_writeBuffer = new ByteArrayOutputStream(m_maximumWriteBufferSize);
        m_writeBufferQueue = new HeadRemoveArrayList();
        m_writeStreamClosed = false;
        m_totalBytesQueued = 0;
        m_queueGovernor = governor;
        m_readBuffer = null;
        m_readBufferCursor = 0;
        m_readStreamClosed = false;
        m_timedOut = false;
        m_totalBytesWritten = 0;
        m_totalBytesRead = 0;
        m_maximumInMemory = 0;
        m_queueGovernorHits = 0;
        m_governLock = new Object();
        m_queueGoverned = false;
    }//end of the constructor


    /**
     * Get the size of the maximum write buffer.
     *
     * @return
     *      the size of the maximum write buffer.
     */
    public final int getSize()
    {
        return m_maximumWriteBufferSize;
    }//end of getSize


    /**
     * Print statistics.
     *
     * @param out
     *      is the PrintStream to write to.
     */
    public final void printStatistics(PrintStream out)
    {
        out.println("queue size           = " + m_writeBufferQueue.size());
        out.println("in memory            = " + m_writeBuffer.size());
        out.println("max in memory        = " + m_maximumInMemory);
        out.println("write closed         = " + m_writeStreamClosed);
        out.println("read closed          = " + m_readStreamClosed);
        out.println("total bytes queued   = " + m_totalBytesWritten);
        out.println("total bytes dequeued = " + m_totalBytesRead);
        out.println("governor              = " + m_queueGovernor);
        out.println("governor hits         = " + m_queueGovernorHits);
    }//end of printStatistics


    /**
     * Timeout function.
     */
    public final void timeout()
    {
        try {
            if (m_readerThread != null) {
                m_readerThread.interrupt();
            }
            if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                LogEvent event = LogEvent.DEBUG.newFor(ConnectionManager.getConnectionLogListener());
                String message = new StringBuffer().append("WriteableInputStream statistics at timeout:")
                                                    .append(toString()).toString();
                event.set("message", message);
                ConnectionManager.logConnectionEvent(event);
            }
            m_writeStreamClosed = true;
            m_readStreamClosed = true;
            resetWriteBuffer();
            closeWrite();
            close();
        } catch (IOException ioe) {
            ;
        }
        m_timedOut = true;
    }//end of timeout


    /**
     * Did I timeout.
     *
     * @return
     *      true if this stream timed out, otherwise false.
     */
    public boolean isTimedOut()
    {
        return m_timedOut;
    }//end of isTimedOut


    /**
     * Write an integer.
     *
     * @param data
     *      the data to write.
     * @exception IOException
     *      if something goes wrong.
     */
    public final void write(int data)
        throws IOException
    {
        m_wasWriteCalled = true;
        if (m_writeStreamClosed) throw new TLIOException(new StreamClosedException());
        if (m_readStreamClosed) throw new TLIOException(new StreamClosedException());
        // is this the maximum size?
        if (m_writeBuffer.size() + 1 > m_maximumWriteBufferSize) {
            queue(m_writeBuffer.toByteArray());
        }
        m_writeBuffer.write(data);
    }//end of write


    /**
     * Writes an array of bytes.
     *
     * @param data
     *      the bytes to write.
     * @exception IOException
     *      if something goes wrong.
     */
    public final void write(byte[] data)
        throws IOException
    {
        write(data, 0, data.length);
    }//end of write


    /**
     * Writes an array of bytes.
     *
     * @param data
     *      the bytes to write.
     * @param offset
     *      is the point to start writing at.
     * @param length
     *      is the number of bytes to write.
     * @exception IOException
     *      if something unexpected happens.
     */
    public final void write(byte[] data, int offset, int length)
        throws IOException
    {
        m_wasWriteCalled = true;
        if (m_writeStreamClosed) throw new TLIOException(new StreamClosedException());
        if (m_readStreamClosed) throw new TLIOException(new StreamClosedException());
        int endPoint = offset + length;
        int position = offset;
        int remaining = m_maximumWriteBufferSize - m_writeBuffer.size();
        int bytesToCopy = Math.min(remaining, length);
        // Copy what we can into the existing write buffer.
        for (int index = position; index < position + bytesToCopy; ++index) {
            m_writeBuffer.write(data[index]);
        }
        if (m_writeBuffer.size() >= m_maximumWriteBufferSize) {
            queue(m_writeBuffer.toByteArray());
        }
        position += bytesToCopy;
        while (position < endPoint) {
            remaining = endPoint - position;
            bytesToCopy = Math.min(m_maximumWriteBufferSize, remaining);
            // If we have less than the maximum write buffer, copy it into the write buffer.
            if (bytesToCopy < m_maximumWriteBufferSize) {
                m_writeBuffer.write(data[position++]);
            } else {
                // A full block is copied to a new array and enqueued directly.
                byte[] dataBuffer = new byte[ bytesToCopy ];
                System.arraycopy(data, position, dataBuffer, 0, bytesToCopy);
                queue(dataBuffer);
                position += bytesToCopy;
            }
        }
    }//end of write


    /**
     * Close the write stream.
     *
     * <p>This puts the active write buffer onto the queue and
     * sets all governors to NO_GOVERNOR status.</p>
     */
    public void closeWrite()
    {
        synchronized (m_writeBufferQueue) {
            m_writeStreamClosed = true;
            // There is no longer any governor conditions after
            // you send us all the data.
            m_queueGovernor = NO_GOVERNOR;
            queue(m_writeBuffer.toByteArray());
        }
    }//end of closeWrite


    /**
     * Read an integer.
     *
     * @return
     *      the int read.
     * @exception IOException
     *      if something goes wrong.
     */
    public int read()
        throws IOException
    {
    checkReadStream();
        if (m_readerThread == null) m_readerThread = Thread.currentThread();
        try {
            m_readBuffer = dequeue();
        } catch (Exception e) {
            throw new TLIOException(e);
        }
        if (m_readBuffer == null) return -1;
        return m_readBuffer[ m_readBufferCursor++ ] & 0xFF;
    }//end of read


    /**
     * Read an array of bytes.
     *
     * @param data
     *      the byte array to read into.
     * @return
     *      the number of bytes read.
     * @exception IOException
     *      if something goes wrong.
     */
    public int read(byte[] data)
        throws IOException
    {
        return read(data, 0, data.length);
    }//end of read


    /**
     * Read an array of bytes.
     *
     * @param data
     *      the byte array to read into.
     * @param offset
     *      is where to start putting the data.
     * @param length
     *      is the maximum number of bytes to read.
     * @return
     *      the number of bytes read.
     * @exception IOException
     *      if something goes wrong.
     */
    public int read(byte[] data, int offset, int length)
        throws IOException
    {
    checkReadStream();
        if (m_readerThread == null) m_readerThread = Thread.currentThread();
        try {
            m_readBuffer = dequeue();
        } catch (Exception e) {
            throw new TLIOException(e);
        }
        if (m_readBuffer == null) return -1;
        int remainingBytes = m_readBuffer.length - m_readBufferCursor;
        int bytesToCopy = Math.min(remainingBytes, length);
        System.arraycopy(m_readBuffer, m_readBufferCursor, data, offset, bytesToCopy);
        m_readBufferCursor += bytesToCopy;
        return bytesToCopy;
    }//end of read


    /**
     * Close the stream.
     *
     * <p>When this method is called all further attempts 
     * to <code>read</code> and <code>write</code> will throw
     * <code>StreamClosedException</code>s.</p>
     *
     * @exception IOException
     *      if something goes wrong.
     */
    public void close()
        throws IOException
    {
        synchronized (m_writeBufferQueue) {
            m_readStreamClosed = true;
            // wake up a pending reader
            m_writeBufferQueue.notify();
            m_readerThread = null;
            m_writeBufferQueue.clear();
        }
        synchronized (m_governLock) {
            m_queueGovernor = NO_GOVERNOR;
            m_governLock.notify();
        }
    }//end of close


    /**
     * Pushes the data onto the queue.
     *
     * @param data
     *      is the data to push.
     */
    private final void queue(byte[] data)
    {
        synchronized (m_writeBufferQueue) {
            if (data.length > 0) {
                m_writeBufferQueue.add(data);
                m_totalBytesQueued += data.length;
                m_totalBytesWritten += data.length;
                m_maximumInMemory = (int)Math.max(m_maximumInMemory, m_totalBytesQueued);
                resetWriteBuffer();
            }
            m_writeBufferQueue.notify();
        }
        synchronized (m_governLock) {
            while (m_queueGovernor != NO_GOVERNOR) {
                if (m_totalBytesQueued >= m_queueGovernor) {
                    try {
                        m_queueGovernorHits++;
                        m_queueGoverned = true;
                        m_governLock.wait();
                    } catch (Exception e) { ; }
                } else {
                    break;
                }
            }//end of loop waiting for queue
        }//end of synchronized section
    }//end of queue


    /**
     * Removes the data from the queue
     *
     * @return
     *      the data.
     */
    private final byte[] dequeue()
        throws Exception
    {
        byte[] data;
        synchronized (m_writeBufferQueue) {
            if (isReadBufferConsumed() == false) {
                return m_readBuffer;
            }
            if (isCompleted()) {
                return null;
            }
            while (m_writeBufferQueue.isEmpty() && (m_writeStreamClosed == false) && (m_readStreamClosed == false)) {
                try {
                    m_writeBufferQueue.wait();
                } catch (InterruptedException e) {
                    throw new TLIOException(new StreamInterruptException());
                }
            }
            if (!isCompleted() && m_readStreamClosed) throw new TLIOException(new PrematureClosedException());
            if (m_writeBufferQueue.isEmpty()) {
                data = null;
            } else {
                data = (byte[])m_writeBufferQueue.remove(0);
            }
            m_readBufferCursor = 0;
            if (data != null) {
                m_totalBytesQueued -= data.length;
                m_totalBytesRead += data.length;
            }
        }
        synchronized (m_governLock) {
            if (m_queueGoverned && m_totalBytesQueued < m_queueGovernor) {
                m_queueGoverned = false;
                m_governLock.notify();
            }
        }
        return data;
    }//end of dequeue


    /**
     * Am I completed?
     *
     * @return
     *      true if the queue is empty, the write stream is closed
     *      and the read buffer has been consumed, false otherwise.
     */
    private final boolean isCompleted()
    {
        return m_writeBufferQueue.isEmpty() && (m_writeStreamClosed == true) && isReadBufferConsumed();
    }//end of isCompleted


    /**
     * Resets the write buffer data structure.
     */
    private final void resetWriteBuffer()
    {
        m_writeBuffer.reset();
    }//end of resetWriteBuffer


    /**
     * Do I have no data left in the read buffer.
     *
     * @return
     *      true if there is no data left in the read buffer,
     *      false otherwise.
     */
    private final boolean isReadBufferConsumed()
    {
        return (m_readBuffer == null) || (m_readBufferCursor >= m_readBuffer.length);
    }//end of isReadBufferConsumed


    /**
     * Check the read stream for closure.
     *
     * @exception IOException
     *      if something happens.
     */
    private final void checkReadStream()
        throws IOException
    {
        if (m_readStreamClosed) throw new TLIOException(new StreamClosedException());
    }//end of checkReadStream


    public String toString()
    {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();
        usb.append("queue size=");
        usb.append(m_writeBufferQueue.size());
        usb.append(" in memory=");
        usb.append(m_writeBuffer.size());
        usb.append(" max in memory=");
        usb.append(m_maximumInMemory);
        usb.append(" write closed=");
        usb.append(m_writeStreamClosed);
        usb.append(" read closed=");
        usb.append(m_readStreamClosed);
        usb.append(" total bytes queued=");
        usb.append(m_totalBytesWritten);
        usb.append(" total bytes dequeued=");
        usb.append(m_totalBytesRead);
        usb.append(" governor=");
        usb.append(m_queueGovernor);
        usb.append(" governor hits=");
        usb.append(m_queueGovernorHits);
        usb.append(" wasWriteCalled=");
        usb.append(m_wasWriteCalled);
        return usb.toString();
    }

}//end of WriteableInputStream
