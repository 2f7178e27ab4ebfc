package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogContext;

import java.io.PrintWriter;

/**
 * Fixed settings for one PrintWriter log: its name, priority text, writer and optional layout. No
 * field changes after construction.
 */
public final class PrintWriterLogContext implements LogContext {

  /**
   * The name of this log.
   */
  private final String m_logName;

  /**
   * When <code>true</code> the manager allows the log to be used. When
   * <code>false</code> the manager denies all log messages by supplying a log
   * adapter that performs no action.
   */
  private final boolean m_isEnabled;

  /**
   * Level text such as DEBUG, INFO, WARN, ERROR or FATAL, which the adapter matches
   * case-sensitively.
   */
  private final String m_priority;

  private final LogLayout m_layout;

  private final PrintWriter m_printWriter;

  public PrintWriterLogContext(String logName, String priority, PrintWriter printWriter, LogLayout layout) {
    m_logName = logName;
    m_priority = priority;
    // Always true; nothing in this class disables a log, so turning it off depends on the
    // manager-wide switch.
    m_isEnabled = true;
    m_printWriter = printWriter;
    // May be null; the adapter then falls back to the event's toString().
    m_layout = layout;
  }


  /**
   * The name under which this log is registered.
   *
   * @return The name under which this log is registered.
   */
  public String getLogName() {
    return (m_logName);
  }

  /**
   * When <code>true</code> the manager allows the log to be used.
   *
   * @return <code>true</code> when the log to be used, otherwise
   *         <code>false</code>.
   */
  public boolean isEnabled() {
    return (m_isEnabled);
  }

public String getPriority() {
    return  m_priority;
}

  /**
   * Get the <code>LogLayout</code> to use when creating a log message.
   *
   * @return The <code>LogLayout</code> for this log.
   */
  public LogLayout getLayout() {
    return (m_layout);
  }

  public PrintWriter getPrintWriter() {
    return m_printWriter;
  }


}
