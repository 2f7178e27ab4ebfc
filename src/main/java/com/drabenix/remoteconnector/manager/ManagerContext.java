/*
 * Holds one static log listener named "ConnectionLog" and routes the level-specific log calls
 * through it. A LogManager instance must exist before the listener can be looked up or created;
 * the constructors create one when no listener exists yet. setLogWriter builds a listener that
 * writes XML layout to a PrintWriter. Events are printed to System.err whenever no listener is
 * set.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.remoteconnector.manager.log.PrintWriterLogContext;
import com.drabenix.remoteconnector.manager.log.PrintWriterLogManager;
import com.drabenix.remoteconnector.manager.log.PrintWriterXMLLogLayout;
import com.drabenix.util.io.EmptyPrintWriter;
import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class ManagerContext {

  /**
   * Stays null until initManagerContext or setLogWriter assigns it; isEnabledFor and log check for
   * null.
   */
  static LogListener m_logListener;

  ManagerContext() {
  }

  ManagerContext(PrintWriter writer, String priority) {
    if (m_logListener == null) {
      try {
        DefaultLogManagerContext context = new DefaultLogManagerContext(
            PrintWriterLogManager.class.getName(), "", true);
        LogManager.createInstance(context);
      } catch (LogException e) {
        e.printStackTrace();
        // The assertion only has an effect when assertions are enabled; otherwise the stack trace
        // is printed and construction continues.
        assert false : "Error: unable to create the log manager.";
      }
    }
    // With a null writer or an EmptyPrintWriter no listener is created here, so m_logListener may
    // stay null.
    if (writer != null && !(writer instanceof EmptyPrintWriter))
      setLogWriter(writer, priority);
  }

  static void initManagerContext() {
    if (m_logListener == null) {
      try {
        // Looks up an already defined listener rather than creating one, so a LogManager must
        // already be in place.
        m_logListener = LogManager.getInstance().getLogListener("ConnectionLog");
      } catch (LogException e) {
        e.printStackTrace();
        assert false : "Error: unable to get the log listener.";
      }
    }
  }

  /**
   * The PrintStream is wrapped in a PrintWriter. Nothing happens if a listener already exists or
   * the stream is null.
   */
  static void initManagerContext(PrintStream writer, String priority) {
    if (m_logListener == null && writer != null)
      new ManagerContext(new PrintWriter(writer), priority);
  }

  public static void initManagerContext(PrintWriter writer, String priority) {
    if (m_logListener == null && writer != null)
      new ManagerContext(writer, priority);
  }

  public static final void logDebug(LogEvent event) {
    log(event, LogEvent.DEBUG);
  }

  public static final void logInfo(LogEvent event) {
    log(event, LogEvent.INFO);
  }

  public static final void logWarning(LogEvent event) {
    log(event, LogEvent.WARN);
  }

  public static final void logError(LogEvent event) {
    log(event, LogEvent.ERROR);
  }

  public static final void logFatal(LogEvent event) {
    log(event, LogEvent.FATAL);
  }

  public static final boolean isEnabledFor(LogEvent level) {
    if (m_logListener == null)
      return false;
    return m_logListener.isEnabledFor(level);
  }

  public static final LogEvent createLogEvent(LogEvent event) {
    return event.newFor(m_logListener);
  }

  public static void setLogWriter(PrintWriter writer, String priority) {
    // Passing a null writer only creates the log manager and skips setLogWriter, so this does not
    // recurse.
    if (m_logListener == null) new ManagerContext(null, priority);
    LogContext logContext = new PrintWriterLogContext("ConnectionLog", priority, writer, new PrintWriterXMLLogLayout());
    try {
      // Replaces any existing listener with the new writer-backed one.
      m_logListener = LogManager.getInstance().createLogListener(logContext);
    } catch (LogException e) {
      throw new RuntimeException("Error: not able to set the print writer.");
    }
    LogEvent event = createLogEvent(LogEvent.INFO);
    event.set("message", "Log Writer has been initialized properly.");
    logInfo(event);
  }

  static final void log(LogEvent event, LogEvent level) {
    if (m_logListener != null) {
      // Events below the listener's enabled level are dropped, while with no listener every event
      // is printed regardless of level.
      if (m_logListener.isEnabledFor(level))
        m_logListener.log(event);
    } else
      System.err.println(event);
  }
}
