package com.drabenix.util.log;

import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;

/**
 * Hands out TraceLogs, which write to the nlog listener named "TraceLog".
 */
public final class LogManager
{
	/** The name of the trace log's nlog listener. */
	private static final String TRACE_LOG = "TraceLog";

	private LogManager()
	{
	}

	/**
	 * Gets the trace log for a class. Every class shares the one "TraceLog"
	 * listener, found now; if the nlog manager holds none, the TraceLog
	 * logs nothing.
	 * @param className The name of the class that logs.
	 * @return Its trace log.
	 */
	public static TraceLog getTraceLog(String className)
	{
		LogListener logListener = null;
		try
		{
			logListener = com.drabenix.util.nlog.LogManager.getInstance().getLogListener(TRACE_LOG);
		}
		catch (LogException e)
		{
			// no trace log configured
		}
		return new TraceLog(logListener);
	}
}
