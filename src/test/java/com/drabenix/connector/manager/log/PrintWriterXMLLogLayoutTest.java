/*
 * Logs an ERROR event through the XML layouts of both the connector and the remoteconnector and
 * parses each written line as an XML document. The checks cover the root element, its level and
 * time attributes, the escaped message, and an exception element with message and stack trace that
 * appears only when an exception is set. A third test formats two events at once from two threads
 * and checks that each output keeps the time its own time stamp gave on its own.
 */
package com.drabenix.connector.manager.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Logs one event through each adapter's XML layout and reads the line back as XML.
 */
public class PrintWriterXMLLogLayoutTest
{
	@Test
	public void eventWithoutExceptionIsOneElementWithItsMessage() throws Exception
	{
		// A null exception must leave out the exception element altogether.
		String[] lines = logBoth(null);
		for (int i = 0; i < lines.length; i++)
		{
			Element root = parse(lines[i]);
			assertEquals("ConnectionLog", root.getTagName());
			assertEquals("ERROR", root.getAttribute("level"));
			assertTrue(root.getAttribute("time").length() > 0);
			// The message holds < and &, so it parses back equal only if the layout escapes both.
			assertEquals("a < b & c", text(root, "message"));
			assertEquals(0, root.getElementsByTagName("exception").getLength());
		}
	}

	@Test
	public void eventWithExceptionAddsItsMessageAndStackTrace() throws Exception
	{
		// The exception text holds ]]> and a tag-like part, which would end a CDATA section or
		// open an element if written as they stand.
		IllegalStateException exception = new IllegalStateException("broken ]]> <here>");
		String[] lines = logBoth(exception);
		for (int i = 0; i < lines.length; i++)
		{
			Element root = parse(lines[i]);
			assertEquals("a < b & c", text(root, "message"));
			Element exceptionElement = (Element) root.getElementsByTagName("exception").item(0);
			assertEquals(exception.toString(), text(exceptionElement, "message"));
			// The stack trace must contain this test method's name after its first character, so
			// frames are written and not only the exception's text.
			assertTrue(text(exceptionElement, "stacktrace").indexOf("eventWithExceptionAddsItsMessageAndStackTrace") > 0);
		}
	}

	@Test(timeout = 60000)
	public void eventsFormattedAtOnceKeepTheirOwnTime() throws Exception
	{
		final PrintWriterXMLLogLayout layout = new PrintWriterXMLLogLayout();
		final LogEvent early = event("0");
		final LogEvent late = event("2000000000000");
		// Expected times are taken once on one thread; each later format on either thread must
		// contain the time of its own event and not the other's.
		final String earlyTime = parse(layout.format(early)).getAttribute("time");
		final String lateTime = parse(layout.format(late)).getAttribute("time");
		// Each thread counts its misses in its own slot, so no increment is lost; join makes the
		// other thread's count visible before the sum.
		final int[] wrong = new int[2];
		Thread other = new Thread()
		{
			public void run()
			{
				for (int i = 0; i < 100000; i++)
				{
					if (layout.format(late).indexOf(lateTime) < 0)
						wrong[0]++;
				}
			}
		};
		other.start();
		for (int i = 0; i < 100000; i++)
		{
			if (layout.format(early).indexOf(earlyTime) < 0)
				wrong[1]++;
		}
		other.join();
		assertEquals(0, wrong[0] + wrong[1]);
	}

	private static LogEvent event(String timeStamp)
	{
		// A null listener is enough here, since the layout's format is called directly.
		LogEvent event = LogEvent.ERROR.newFor(null);
		event.set("log-name", "ConnectionLog");
		event.set("time-stamp", timeStamp);
		event.set("message", "m");
		return event;
	}

	/** Logs an ERROR event through the connector's and the remoteconnector's layout. */
	private static String[] logBoth(Throwable exception) throws Exception
	{
		LogManager.createInstance(new DefaultLogManagerContext(PrintWriterLogManager.class.getName(), "", true));
		StringWriter connectorOut = new StringWriter();
		log(LogManager.getInstance().createLogListener(
				new PrintWriterLogContext("ConnectionLog", "DEBUG", new PrintWriter(connectorOut), new PrintWriterXMLLogLayout())), exception);

		// createInstance is called again to switch to the remoteconnector's log manager before its
		// listener is made; each listener writes to its own StringWriter.
		LogManager.createInstance(new DefaultLogManagerContext(
				com.drabenix.remoteconnector.manager.log.PrintWriterLogManager.class.getName(), "", true));
		StringWriter remoteOut = new StringWriter();
		log(LogManager.getInstance().createLogListener(
				new com.drabenix.remoteconnector.manager.log.PrintWriterLogContext("ConnectionLog", "DEBUG", new PrintWriter(remoteOut),
						new com.drabenix.remoteconnector.manager.log.PrintWriterXMLLogLayout())), exception);

		return new String[] {connectorOut.toString(), remoteOut.toString()};
	}

	private static void log(LogListener listener, Throwable exception)
	{
		LogEvent event = LogEvent.ERROR.newFor(listener);
		event.set("message", "a < b & c");
		event.set("exception", exception);
		listener.log(event);
	}

	private static Element parse(String line) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(line))).getDocumentElement();
	}

	private static String text(Element parent, String childName)
	{
		// getElementsByTagName searches all descendants in document order, not just the children,
		// and the first match is taken.
		return ((Element) parent.getElementsByTagName(childName).item(0)).getTextContent();
	}
}
