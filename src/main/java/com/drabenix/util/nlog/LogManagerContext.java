package com.drabenix.util.nlog;

/**
 * The settings of the log manager as a whole.
 */
public interface LogManagerContext
{
	/**
	 * @return The name of the LogManager class to create.
	 */
	public String getLogManagerClassName();

	/**
	 * @return <code>true</code> while logging is on for every log.
	 */
	public boolean isLoggingEnabled();
}
