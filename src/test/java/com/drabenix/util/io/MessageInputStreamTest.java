/*
 * Tests MessageInputStream, which reads a framed byte stream, returns only its data and reports
 * each in-band message as an event to its listeners. frame() uses the class's own static writers
 * to write the seven DATA bytes in three pieces, with a metadata message and an exception message
 * between them. Block reads and byte reads must both return DATA whole and fire the two events in
 * order. The third case checks that updateMetaData reads no further than the metadata message.
 */
package com.drabenix.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MessageInputStreamTest
{
	/**
	 * Holds 0xFF and 0 bytes among the letters, so those values must come back as plain data.
	 */
	private static final byte[] DATA = { 'a', (byte) 0xFF, 'b', (byte) 0xFF, (byte) 0xFF, 0, 'c' };

	/**
	 * JUnit makes a new instance for each case, so every case starts with an empty list.
	 */
	private final List m_events = new ArrayList();
	private final EventListener m_listener = new EventListener()
	{
		public void notifyChangeEvent(EventNotifier notifier, Event event)
		{
			m_events.add(event);
		}
	};

	/** Where the metadata message ends in frame(). */
	private int m_metaDataEnd;

	/** Data, then metadata, data, a warning and data again. */
	private byte[] frame() throws IOException
	{
		Map metaData = new HashMap();
		metaData.put("is-xml", Boolean.TRUE);
		metaData.put("statement-id", "s1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageInputStream.writeData(out, DATA, 0, 3);
		MessageInputStream.writeMessage(out, MessageEvent.METADATA, new Message(metaData));
		// The byte count just after the metadata message; the third case lets its source deliver
		// only up to here.
		m_metaDataEnd = out.size();
		MessageInputStream.writeData(out, DATA, 3, 2);
		MessageInputStream.writeMessage(out, MessageEvent.EXCEPTION, new Message(new Exception("rejected")));
		MessageInputStream.writeData(out, DATA, 5, 2);
		return out.toByteArray();
	}

	private void assertEvents()
	{
		assertEquals(2, m_events.size());
		MessageEvent metaData = (MessageEvent) m_events.get(0);
		assertEquals(MessageEvent.METADATA, metaData.getEventCode());
		assertEquals(Boolean.TRUE, metaData.getMessage().getMetaData().get("is-xml"));
		assertEquals("s1", metaData.getMessage().getMetaData().get("statement-id"));
		MessageEvent warning = (MessageEvent) m_events.get(1);
		assertEquals(MessageEvent.EXCEPTION, warning.getEventCode());
		assertEquals("rejected", warning.getMessage().getThrowable().getMessage());
	}

	@Test
	public void blockReadsGiveDataAndFireMessages() throws IOException
	{
		MessageInputStream in = new MessageInputStream(new ByteArrayInputStream(frame()));
		in.addListener(m_listener);
		assertArrayEquals(DATA, readAll(in));
		assertEvents();
	}

	@Test
	public void byteReadsGiveDataAndFireMessages() throws IOException
	{
		MessageInputStream in = new MessageInputStream(new ByteArrayInputStream(frame()));
		in.addListener(m_listener);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			data.write(b);
		assertArrayEquals(DATA, data.toByteArray());
		assertEvents();
	}

	@Test
	public void updateMetaDataReadsAheadOnlyToTheMetaDataAndLosesNoData() throws IOException
	{
		final int[] arrived = new int[1];
		// A live response: reading past what has arrived would block, here it fails.
		InputStream source = new ByteArrayInputStream(frame())
		{
			// Serves bytes only below arrived[0] and throws once pos reaches it, so a read past
			// the metadata shows up as an IllegalStateException instead of a hang.
			public synchronized int read(byte[] b, int off, int len)
			{
				if (pos >= arrived[0])
					throw new IllegalStateException("read past what has arrived");
				return super.read(b, off, Math.min(len, arrived[0] - pos));
			}
		};
		arrived[0] = m_metaDataEnd;
		MessageInputStream in = new MessageInputStream(source);
		in.addListener(m_listener);
		// Must stop after the metadata message with one event fired; raising arrived afterwards
		// lets the remaining data, including the 3 bytes before the metadata, be read in full.
		in.updateMetaData();
		assertEquals(1, m_events.size());
		assertEquals(MessageEvent.METADATA, ((Event) m_events.get(0)).getEventCode());
		arrived[0] = Integer.MAX_VALUE;
		assertArrayEquals(DATA, readAll(in));
		assertEvents();
	}

	private static byte[] readAll(MessageInputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		StreamHelper.copy(in, data, 2);
		return data.toByteArray();
	}
}
