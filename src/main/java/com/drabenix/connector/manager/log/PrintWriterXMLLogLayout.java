/*
 * Renders each log event as one XML-like line. The element is named after the event's log name and
 * carries level and time attributes and a message child. When the event holds an exception, an
 * exception child holds its text and stack trace. Text goes through the library's CDATA encoder,
 * and times are formatted through one shared Calendar under a class-wide lock.
 */
package com.drabenix.connector.manager.log;

import com.drabenix.util.ISODateParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.xml.XMLConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public final class PrintWriterXMLLogLayout implements LogLayout {

  private final static ISODateParser m_parser = ISODateParser.getInstance();
  /**
   * This single Calendar is shared by every call to formatTimeStamp, one call at a time.
   */
  private final static Calendar m_calendar = Calendar.getInstance();

  public final String format(LogEvent event) {

    UnsyncStringBuffer formattedLog = new UnsyncStringBuffer();

    // Event values are read by string key and cast; "log-name", "time-stamp" and "message" must
    // hold Strings, or the cast throws ClassCastException.
    String logName = (String) event.get("log-name");

    String node = "<";
    // The log name is used as the element name as it stands; a null name gives the text "null".
    node += logName;
    formattedLog.append(node);

    formattedLog.append(" ");

    node = "level='";
    node += event.getType();
    node += "' ";
    formattedLog.append(node);

    node = "time='";
    // The time stamp is stored as decimal text of epoch milliseconds; a missing or non-numeric
    // value makes parseLong throw NumberFormatException, so format fails.
    long timeStamp =
      Long.parseLong((String) event.get("time-stamp"));
    node += formatTimeStamp(timeStamp);
    node += "' >";
    formattedLog.append(node);

    String message = (String) event.get("message");

    node = "<message>";
    node += escapeText(message);
    node += "</message>";
    formattedLog.append(node);

    Throwable exception = (Throwable) event.get("exception");

    // With no exception the element holds only the message, e.g. <app level='...' time='...'
    // ><message>hi</message></app>.
    if (exception != null) {

      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);

      exception.printStackTrace(printWriter);
      String exceptionStackTrace = stringWriter.toString();

      node = "<exception>";
      node += "<message>";
      node += escapeText(exception.toString());
      node += "</message>";

      node += "<stacktrace>";
      node += "<![CDATA[";
      node += escapeText(exceptionStackTrace);
      node += "]]>";
      node += "</stacktrace>";

      node += "</exception>";

      formattedLog.append(node);
    }

    node = "</";
    node += logName;
    node += ">";
    formattedLog.append(node);

    //will be used for splitting
    node = "\n";
    formattedLog.append(node);

    return (formattedLog.toString());
  }

  /**
   * Synchronized on the class because the shared Calendar is changed here and then read by the
   * parser; without the lock, two threads could set the Calendar between each other's calls.
   */
  private static synchronized String formatTimeStamp(long timestamp) {

    m_calendar.setTimeInMillis(timestamp);
    return (m_parser.parse(m_calendar));

  }

  private static final String escapeText(String originalText) {

    UnsyncStringBuffer encodedText = new UnsyncStringBuffer();

    XMLConstants.encodeCDATASection(encodedText, originalText);

    return (encodedText.toString());

  }

}
