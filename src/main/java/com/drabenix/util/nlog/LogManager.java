package com.drabenix.util.nlog;

import java.util.Hashtable;
import java.util.Map;

/**
 * Creates log listeners and keeps them by name. There is one manager per
 * process, of the class its LogManagerContext names.
 */
public abstract class LogManager
{
	private static LogManager s_instance;

	/** The context the manager was created with. */
	protected LogManagerContext m_logManagerContext;

	/** The listeners created, by log name. */
	private final Map m_logListeners = new Hashtable();

	/**
	 * Creates the manager of the class the context names; it replaces any
	 * manager created before.
	 * @param context The manager's context.
	 * @throws LogCreateException If the class cannot be loaded or created.
	 */
	public static synchronized void createInstance(LogManagerContext context)
		throws LogException
	{
		try
		{
			LogManager manager = (LogManager) Class.forName(context.getLogManagerClassName()).newInstance();
			manager.m_logManagerContext = context;
			s_instance = manager;
		}
		catch (Exception e)
		{
			throw new LogCreateException("Unable to create the log manager " + context.getLogManagerClassName(), e);
		}
	}

	/**
	 * @return The manager created last.
	 * @throws LogException If no manager has been created.
	 */
	public static synchronized LogManager getInstance()
		throws LogException
	{
		if (s_instance == null)
			throw new LogException("No log manager has been created.");
		return s_instance;
	}

	/**
	 * Creates the listener of the context and registers it under the context's
	 * log name, in place of any listener of that name.
	 * @param logContext The log's context.
	 * @return The new listener.
	 */
	public final LogListener createLogListener(LogContext logContext)
		throws LogException
	{
		LogListener logListener = constructLogListener(logContext);
		m_logListeners.put(logContext.getLogName(), logListener);
		return logListener;
	}

	/**
	 * @param logName The log's name.
	 * @return The listener registered under that name.
	 * @throws LogException If no listener of that name has been created.
	 */
	public final LogListener getLogListener(String logName)
		throws LogException
	{
		LogListener logListener = (LogListener) m_logListeners.get(logName);
		if (logListener == null)
			throw new LogException("No log named " + logName + " has been created.");
		return logListener;
	}

	/**
	 * The same as getLogListener.
	 */
	public final LogListener getLog(String logName)
		throws LogException
	{
		return getLogListener(logName);
	}

	/**
	 * Makes the listener for a context of this manager's kind.
	 * @param logContext The log's context.
	 * @return The new listener.
	 */
	protected abstract LogListener constructLogListener(LogContext logContext)
		throws LogException, LogCreateException;
}
