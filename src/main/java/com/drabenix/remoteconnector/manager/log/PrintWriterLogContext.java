package com.drabenix.remoteconnector.manager.log;

import com.drabenix.util.nlog.LogContext;

import java.io.PrintWriter;

/**
 * Immutable settings for one print-writer log: name, priority string, target writer and optional
 * layout.
 */
public final class PrintWriterLogContext implements LogContext {

    private final String m_logName;
    private final boolean m_isEnabled;
    private final String m_priority;
    private final PrintWriter m_printWriter;
    private final LogLayout m_layout;

    /** Constructor */
    public PrintWriterLogContext(final String logName,
                                 final String priority,
                                 final PrintWriter printWriter,
                                 final LogLayout layout) {

        m_logName = logName;
        m_priority = priority;
        // Always enabled; no setter exists to turn it off.
        m_isEnabled = true;
        m_printWriter = printWriter;
        // May be null, in which case the adapter writes the event's toString.
        m_layout = layout;

    }

    /** Returns name if this log */
    public String getLogName     () { return m_logName; }

    /** Returns true if this log is enabled */
    public boolean isEnabled     () { return m_isEnabled; }

    /** Returns the priority of this logContext */
    public String getPriority    () { return m_priority; }

    /** Returns the layout implementation, to use to format the logEvent object */
    public LogLayout getLayout() { return m_layout; }

    /** Returns the printWriter instance */
    public PrintWriter getPrintWriter() { return m_printWriter; }

}
