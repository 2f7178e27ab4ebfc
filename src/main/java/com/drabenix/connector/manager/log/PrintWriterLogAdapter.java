package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManagerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Log listener that is itself a PrintWriter wrapping the context's writer, so each event ends up
 * as one line on that writer.
 */
public final class PrintWriterLogAdapter extends PrintWriter implements LogListener {

  private final LogManagerContext m_logManagerContext;
  private final PrintWriterLogContext m_context;

  /**
   * Create a new Print Writer Log adapter using the specified context.
   *
   * @param logManagerContext The manager context that controls global logging.
   * @param context The PrintWriter context to use.
   */

  public PrintWriterLogAdapter(
    LogManagerContext logManagerContext,
    PrintWriterLogContext context) {

    // Auto-flush is on, so every println in log() reaches the underlying writer at once.
    super(context.getPrintWriter(), true);
    m_logManagerContext = logManagerContext;
    m_context = context;
  }

  /**
   * The name under which this log is registered.
   *
   * @return the name under which this log is registered.
   */
  public final String getLogName() {
    return m_context.getLogName();
    }

    /**
     * Writes only while the context is enabled; the manager-wide switch is checked by isEnabled
     * and isEnabledFor, not here. With no layout, the event's toString() is written instead.
     */
    public final void log(LogEvent event) {
        boolean isEnabled = m_context.isEnabled();
        if (isEnabled) {
            LogLayout layout = m_context.getLayout();
            String logMessage;

            if (layout != null) {
                logMessage = layout.format(event);
            } else {
                logMessage = event.toString();
            }
            println(logMessage);
        }
    }

    /**
     * Returns false at once when logging is off globally or for this log. Otherwise the level
     * texts are compared case-sensitively. NOT_SET and DEBUG pass every event, INFO passes all but DEBUG,
     * WARN passes WARN, ERROR and FATAL, ERROR passes ERROR and FATAL, and FATAL passes only
     * FATAL. The priority must not be null here.
     */
    public final boolean isEnabledFor(LogEvent event) {
        boolean isEnabled = isEnabled();

        if (isEnabled) {
            String eventType = event.getLevel().getDescription();
            String priority = getPriority();
            if (priority.equals("NOT_SET")) {
                isEnabled = true;
            } else if (priority.equals("DEBUG")) {
                isEnabled = true;
            } else if (
                    priority.equals("INFO") && (!eventType.equals("DEBUG"))) {
                isEnabled = true;
            } else if (
                    priority.equals("WARN")
                    && (eventType.equals("WARN")
                    || (eventType.equals("ERROR"))
                    || (eventType.equals("FATAL")))) {
                isEnabled = true;
            } else if (
                    priority.equals("ERROR")
                    && (eventType.equals("ERROR") || (eventType.equals("FATAL")))) {
                isEnabled = true;
            } else if (
                    priority.equals("FATAL") && (eventType.equals("FATAL"))) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

  /**
   * True only when both the manager-wide switch and this log's own context allow logging.
   */
  public final boolean isEnabled() {

    boolean returnValue = m_logManagerContext.isLoggingEnabled();
    returnValue = returnValue && m_context.isEnabled();
    return (returnValue);

  }

  /**
   * Gets the assigned priority for this
   * <code>LogAdapter</code>.
   */
  public final String getPriority() {
    return (m_context.getPriority());
  }

  public final LogContext getContext() {

    return (m_context);

  }

  /**
   * For compatibility with LogListener.
   */
  public final InputStream getInputStream() throws IOException {
    // Always null; this listener supplies no input.
    return null;
  }

}
