package com.drabenix.remoteconnector.manager.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManagerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * A log listener that is itself a PrintWriter around the context's writer, so formatted events go
 * straight to that writer.
 */
public final class PrintWriterLogAdapter extends PrintWriter implements LogListener {

    private final LogManagerContext m_logManagerContext;
    private final PrintWriterLogContext m_context;

    /** Public Constructor */
    public PrintWriterLogAdapter(final LogManagerContext logManagerContext, final PrintWriterLogContext context) {

        // Autoflush is on, so each println in log reaches the underlying writer at once.
        super(context.getPrintWriter(), true);
        m_logManagerContext = logManagerContext;
        m_context = context;

    }

    /** Returns the name of the log */
    public final String getLogName() {

        return m_context.getLogName();

    }

    /** Formats the LogEvent and writes it */
    public final void log (final LogEvent event) {

        // Only this log's own flag is checked here, not the manager-wide switch that isEnabled
        // also checks.
        final boolean isEnabled = m_context.isEnabled();

        if (isEnabled) {

            //? first apply the layout
            final LogLayout layout = m_context.getLayout();
            // Without a layout, the event's own toString is written.
            final String logMessage = (layout != null) ? layout.format(event) : event.toString();

            this.println (logMessage);

        }

    }

    /** Returns true if the context, and event type are satisfied by the current logContext's priority. This
     *  method can be used to 'short-cut' processing, if the constructed event is just going to get
     *  thrown away. */
    public final boolean isEnabledFor (final LogEvent event) {

        // NOT_SET and DEBUG accept every level, INFO all but DEBUG, WARN takes WARN, ERROR and FATAL, ERROR
        // takes ERROR and FATAL, and FATAL only FATAL; unknown priorities reject.
        boolean isEnabledFor = isEnabled();
        if (isEnabledFor) {

            final String eventType = event.getLevel().getDescription();
            final String priority = getPriority();
            if (priority.equals("NOT_SET"))            { isEnabledFor = true;  }
            else if (priority.equals("DEBUG"))         { isEnabledFor = true;  }
            else if (priority.equals("INFO") &&
                       ! eventType.equals("DEBUG"))    { isEnabledFor = true;  }
            else if (priority.equals("WARN") &&
                       (eventType.equals("WARN")            ||
                       eventType.equals("ERROR")            ||
                       eventType.equals("FATAL")))          { isEnabledFor = true;  }
            else if (priority.equals("ERROR") &&
                       (eventType.equals("ERROR")    ||
                       eventType.equals("FATAL")))       { isEnabledFor = true;  }
            else if (priority.equals("FATAL") &&
                       eventType.equals("FATAL"))        { isEnabledFor = true;  }
            else                                         { isEnabledFor = false; }

        }

        return isEnabledFor;

    }

    /** Returns true if the logger is enabled */
    public final boolean isEnabled() {

        // Both the manager-wide switch and this log's flag must be on.
        final boolean returnValue = m_logManagerContext.isLoggingEnabled() && m_context.isEnabled();
        return returnValue;

    }

    /** Returns the priority of this listener */
    public final String getPriority() { return m_context.getPriority(); }

    /** Returns the context this class was constructed with */
    public final LogContext getContext() { return m_context; }

    /** Returns null for this implementation of LogListener */
    public final InputStream getInputStream() throws IOException {

        // This listener only writes; there is no stream to read back.
        return null;

    }

}
