/*
 * Formats events with one shared PrintWriterXMLLogLayout from two threads at once, one with time
 * stamp 0 and one with a much later stamp. Each thread compares its output's time text with what a
 * single format call gave for the same stamp before the threads started. The first mismatch is
 * kept in wrong[0], which also stops both loops early.
 */
package com.drabenix.remoteconnector.manager.log;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.nlog.LogEvent;

import org.junit.Test;

/** Formats events of the remoteconnector's XML layout. */
public class PrintWriterXMLLogLayoutTest
{
	@Test(timeout = 60000)
	public void eventsFormattedAtOnceKeepTheirOwnTimeStamps() throws Exception
	{
		final PrintWriterXMLLogLayout layout = new PrintWriterXMLLogLayout();
		final String early = time(layout.format(event(0L)));
		final String late = time(layout.format(event(4102444800000L)));
		final String[] wrong = new String[1];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++)
		{
			final long stamp = (t == 0) ? 0L : 4102444800000L;
			final String expected = (t == 0) ? early : late;
			threads[t] = new Thread() {
				public void run()
				{
					for (int i = 0; i < 20000 && wrong[0] == null; i++)
					{
						String time = time(layout.format(event(stamp)));
						if (!time.equals(expected))
							wrong[0] = time;
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++)
			threads[t].join();
		assertEquals(null, wrong[0]);
	}

	private static LogEvent event(long timeStamp)
	{
		LogEvent event = LogEvent.INFO.newFor(null);
		event.set("log-name", "ConnectionLog");
		event.set("time-stamp", Long.toString(timeStamp));
		event.set("message", "m");
		return event;
	}

	private static String time(String record)
	{
		// The offset 6 is the length of time=' so start lands on the first character of the time
		// text.
		int start = record.indexOf("time='") + 6;
		return record.substring(start, record.indexOf('\'', start));
	}
}
