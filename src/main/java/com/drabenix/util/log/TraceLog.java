package com.drabenix.util.log;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import org.apache.log4j.Priority;

/**
 * Logs XmlLogEvents through the nlog listener of the trace log. With no such
 * listener, nothing is logged.
 */
public class TraceLog
{
	private final LogListener m_logListener;

	/**
	 * @param logListener The trace log's listener, or null.
	 */
	TraceLog(LogListener logListener)
	{
		m_logListener = logListener;
	}

	/**
	 * @param priority A log4j priority.
	 * @return <code>true</code> when the trace log writes events of that priority.
	 */
	public boolean isLoggingEnabledFor(Priority priority)
	{
		return m_logListener != null && m_logListener.isEnabledFor(levelFor(priority));
	}

	/**
	 * Logs the event at FATAL priority.
	 * @param xmlEvent The event.
	 */
	public void fatal(XmlLogEvent xmlEvent)
	{
		if (isLoggingEnabledFor(Priority.FATAL))
		{
			LogEvent event = LogEvent.FATAL.newFor(m_logListener);
			event.set("message", xmlEvent.getMessage());
			event.set("exception", xmlEvent.getException());
			m_logListener.log(event);
		}
	}

	/**
	 * @return The LogEvent priority of a log4j priority; those below INFO are DEBUG.
	 */
	private static LogEvent levelFor(Priority priority)
	{
		switch (priority.toInt())
		{
			case Priority.FATAL_INT:
				return LogEvent.FATAL;
			case Priority.ERROR_INT:
				return LogEvent.ERROR;
			case Priority.WARN_INT:
				return LogEvent.WARN;
			case Priority.INFO_INT:
				return LogEvent.INFO;
			default:
				return LogEvent.DEBUG;
		}
	}
}
