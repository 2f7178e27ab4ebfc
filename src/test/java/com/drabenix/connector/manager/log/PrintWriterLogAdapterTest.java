/*
 * Installs PrintWriterLogManager, makes a listener at WARN that writes to a StringWriter through a
 * layout printing only the message, and logs one event per level from DEBUG to FATAL. Only WARN,
 * ERROR and FATAL may reach the writer, each followed by the platform's line separator.
 */
package com.drabenix.connector.manager.log;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class PrintWriterLogAdapterTest
{
	@Test
	public void listenerLogsOnlyAtOrAboveItsPriority() throws Exception
	{
		LogManager.createInstance(new DefaultLogManagerContext(PrintWriterLogManager.class.getName(), "", true));
		StringWriter out = new StringWriter();
		LogListener listener = LogManager.getInstance().createLogListener(
				new PrintWriterLogContext("TestLog", "WARN", new PrintWriter(out), new LogLayout()
				{
					public String format(LogEvent event)
					{
						return (String) event.get("message");
					}
				}));

		LogEvent[] levels = {LogEvent.DEBUG, LogEvent.INFO, LogEvent.WARN, LogEvent.ERROR, LogEvent.FATAL};
		for (int i = 0; i < levels.length; i++)
		{
			LogEvent event = levels[i].newFor(listener);
			event.set("message", levels[i].getType());
			// log is called only when isEnabledFor allows it, as a caller would do, so the check
			// covers the filter the listener reports.
			if (listener.isEnabledFor(event))
				listener.log(event);
		}

		String nl = System.getProperty("line.separator");
		assertEquals("WARN" + nl + "ERROR" + nl + "FATAL" + nl, out.toString());
	}
}
