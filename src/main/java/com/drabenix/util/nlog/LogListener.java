package com.drabenix.util.nlog;

/**
 * One log: it writes the events given to it that its priority lets through.
 */
public interface LogListener
{
	/**
	 * @return The name this log is registered under.
	 */
	public String getLogName();

	/**
	 * @return The priority of this log: DEBUG, INFO, WARN, ERROR or FATAL.
	 */
	public String getPriority();

	/**
	 * @param event An event, or one of the priority constants of LogEvent.
	 * @return <code>true</code> when this log writes events of that priority.
	 */
	public boolean isEnabledFor(LogEvent event);

	/**
	 * Writes the event.
	 * @param event The event.
	 */
	public void log(LogEvent event);
}
