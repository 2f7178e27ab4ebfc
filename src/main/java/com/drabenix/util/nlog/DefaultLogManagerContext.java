package com.drabenix.util.nlog;

/**
 * A LogManagerContext holding the values it is made with.
 */
public class DefaultLogManagerContext implements LogManagerContext
{
	private final String m_logManagerClassName;
	private final boolean m_isLoggingEnabled;

	/**
	 * @param logManagerClassName The name of the LogManager class to create.
	 * @param configuration The manager's configuration; the managers here take
	 *        their settings from each LogContext, so it is not kept.
	 * @param isLoggingEnabled <code>true</code> to turn logging on.
	 */
	public DefaultLogManagerContext(String logManagerClassName, String configuration, boolean isLoggingEnabled)
	{
		m_logManagerClassName = logManagerClassName;
		m_isLoggingEnabled = isLoggingEnabled;
	}

	public String getLogManagerClassName()
	{
		return m_logManagerClassName;
	}

	public boolean isLoggingEnabled()
	{
		return m_isLoggingEnabled;
	}
}
