package com.drabenix.util.io;

import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a response stream that carries in-band messages between its data bytes.
 * Data bytes are passed through; each message is taken out and fired to the listeners
 * as a MessageEvent.
 * <p>
 * Framing: a data byte 0xFF is written as 0xFF 0xFF. A message is 0xFF, its code
 * (one byte, 0 to 254), the length of its payload (four bytes, big-endian) and the
 * payload, a Message serialized by SerializationHelper. The writing side uses
 * writeData and writeMessage.
 */
public class MessageInputStream extends InputStream implements EventNotifier
{
	private static final int ESCAPE = 0xFF;
	private static final int BLOCK_SIZE = 1024;

	private final InputStream m_in;
	private final List m_listeners = new ArrayList();

	/** Raw bytes read from m_in and not yet decoded. */
	private final byte[] m_buffer = new byte[BLOCK_SIZE];
	private int m_position;
	private int m_count;

	/** Data bytes decoded ahead by updateMetaData and not yet read. */
	private byte[] m_ahead = new byte[0];
	private int m_aheadPosition;

	private final byte[] m_single = new byte[1];
	private boolean m_hasMetaData;

	public MessageInputStream(InputStream in)
	{
		m_in = in;
	}

	/**
	 * Writes data bytes to a response stream, doubling each escape byte.
	 */
	public static void writeData(OutputStream out, byte[] data, int offset, int length) throws IOException
	{
		int start = offset;
		for (int i = offset; i < offset + length; i++)
		{
			if ((data[i] & 0xFF) == ESCAPE)
			{
				out.write(data, start, i + 1 - start);
				out.write(ESCAPE);
				start = i + 1;
			}
		}
		out.write(data, start, offset + length - start);
	}

	/**
	 * Writes a message to a response stream; the reader fires it with the given code
	 * (MessageEvent.METADATA or MessageEvent.EXCEPTION).
	 */
	public static void writeMessage(OutputStream out, int code, Message message) throws IOException
	{
		byte[] payload = SerializationHelper.serializeToByteArray(message);
		out.write(ESCAPE);
		out.write(code);
		out.write(payload.length >>> 24);
		out.write(payload.length >>> 16);
		out.write(payload.length >>> 8);
		out.write(payload.length);
		out.write(payload);
	}

	public void addListener(EventListener listener)
	{
		m_listeners.add(listener);
	}

	/**
	 * Reads ahead, keeping the data for later reads, until the metadata message has
	 * been fired or the stream ends.
	 */
	public void updateMetaData() throws IOException
	{
		if (m_hasMetaData)
			return;
		// Data read ahead before comes first out of read, so it keeps its place.
		ByteArrayOutputStream ahead = new ByteArrayOutputStream();
		byte[] block = new byte[BLOCK_SIZE];
		int count;
		while (!m_hasMetaData && (count = read(block, 0, block.length)) != -1)
			ahead.write(block, 0, count);
		m_ahead = ahead.toByteArray();
		m_aheadPosition = 0;
	}

	public int read() throws IOException
	{
		return (read(m_single, 0, 1) == -1) ? -1 : (m_single[0] & 0xFF);
	}

	public int read(byte[] data, int offset, int length) throws IOException
	{
		if (m_aheadPosition < m_ahead.length)
		{
			int count = Math.min(length, m_ahead.length - m_aheadPosition);
			System.arraycopy(m_ahead, m_aheadPosition, data, offset, count);
			m_aheadPosition += count;
			return count;
		}
		int count = 0;
		while (count < length)
		{
			if (m_position == m_count)
			{
				// Block for more only while nothing has been read.
				if (count > 0)
					break;
				if (!fill())
					return -1;
				continue;
			}
			byte b = m_buffer[m_position++];
			if ((b & 0xFF) != ESCAPE)
			{
				data[offset + count++] = b;
			}
			else
			{
				int code = readRaw();
				if (code == ESCAPE)
					data[offset + count++] = b;
				else
					readMessage(code);
			}
		}
		return count;
	}

	public void close() throws IOException
	{
		m_in.close();
	}

	/**
	 * Reads the rest of a message after its code and fires it.
	 */
	private void readMessage(int code) throws IOException
	{
		int length = (readRaw() << 24) | (readRaw() << 16) | (readRaw() << 8) | readRaw();
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++)
			payload[i] = (byte) readRaw();
		Message message;
		try
		{
			message = (Message) SerializationHelper.deserializeFromByteArray(payload);
		}
		catch (ClassNotFoundException e)
		{
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		if (code == MessageEvent.METADATA)
			m_hasMetaData = true;
		MessageEvent event = new MessageEvent(code, message);
		for (int i = 0; i < m_listeners.size(); i++)
			((EventListener) m_listeners.get(i)).notifyChangeEvent(this, event);
	}

	/**
	 * Reads one raw byte inside an escape sequence, which the stream must not end in.
	 */
	private int readRaw() throws IOException
	{
		while (m_position == m_count)
			if (!fill())
				throw new EOFException("The stream ended inside a message.");
		return m_buffer[m_position++] & 0xFF;
	}

	/**
	 * Refills the raw buffer; false at the end of the stream.
	 */
	private boolean fill() throws IOException
	{
		m_count = m_in.read(m_buffer);
		m_position = 0;
		if (m_count == -1)
		{
			m_count = 0;
			return false;
		}
		return true;
	}
}
