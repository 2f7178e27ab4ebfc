package com.drabenix.remoteconnector.manager.log;

import com.drabenix.util.ISODateParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.xml.XMLConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * Writes each event as one XML element named after its log name, with level and ISO time
 * attributes, a message and an optional exception.
 */
public final class PrintWriterXMLLogLayout implements LogLayout {

    private final static ISODateParser m_parser = ISODateParser.getInstance();
    private final static Calendar m_calendar = Calendar.getInstance();

    public final String format (final LogEvent event) {

        final UnsyncStringBuffer buffer = new UnsyncStringBuffer ();

        // The log name becomes the element name in both tags, so it must be a valid XML name.
        final String logName = (String)event.get("log-name");
        buffer.append ("<"); buffer.append (logName); buffer.append (" ");
        buffer.append ("level='"); buffer.append (event.getType ()); buffer.append ("' ");

        buffer.append ("time='");
        // The time stamp is stored as a decimal string of epoch milliseconds; a missing or
        // non-numeric value throws NumberFormatException.
        final long timeStamp = Long.parseLong((String)event.get("time-stamp"));
        buffer.append (formatTimeStamp (timeStamp));
        buffer.append ("' >");

        //? Write the <message>..</message> section
        final String message = (String)event.get("message");
        buffer.append ("<message>");
        buffer.append (escapeText(message));
        buffer.append ("</message>");

        //? Write stackTrace
        final Throwable exception = (Throwable)event.get("exception");
        // Events without an exception get only the message child.
        if (exception != null) {

            final StringWriter writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter (writer);
            // The whole trace, causes included, is captured as text before escaping.
            exception.printStackTrace (printWriter);

            final String exceptionStackTrace = writer.toString ();
            buffer.append ("<exception><message>");
            buffer.append (escapeText(exception.toString ()));

            buffer.append ("</message><stacktrace>");

            //? wrap the stack-trace in a CDATA section
            buffer.append ("<![CDATA[");
            buffer.append (escapeText(exceptionStackTrace));
            buffer.append ("]]>");

            buffer.append ("</stacktrace>");
            buffer.append ("</exception>");

        }

        buffer.append ("</"); buffer.append (logName); buffer.append (">");

        // A newline ends each record.
        buffer.append ("\n");

        return buffer.toString ();

    }

    /**
    * Convert a time stamp represented as a long to a ISODate format string
    * @param timeStamp The time-stamp in milliseconds, as a long.
    */
    private static String formatTimeStamp (final long timeStamp) {

        // Sets the one static calendar that every format call shares, then formats it, holding it meanwhile.
        synchronized (m_calendar) {
        m_calendar.setTimeInMillis (timeStamp);
        return m_parser.parse (m_calendar);
        }

    }

    /** This appends the content to the StringBuffer, escaping all the special characters for XML */
    private static final String escapeText (final String originalText) {

        final UnsyncStringBuffer buffer = new UnsyncStringBuffer ();
        XMLConstants.encodeCDATASection (buffer, originalText);
        return buffer.toString ();

    }

}
