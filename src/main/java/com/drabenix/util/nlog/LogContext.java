package com.drabenix.util.nlog;

/**
 * The settings of one log, from which a LogManager creates its listener.
 */
public interface LogContext
{
	/**
	 * @return The name the listener is registered under.
	 */
	public String getLogName();
}
