package com.drabenix.util.nlog;

import java.util.HashMap;
import java.util.Map;

/**
 * An event to log, carrying named values such as "message" and "exception".
 * The priorities are LogEvent constants too: DEBUG.newFor(listener) makes a
 * DEBUG event for that listener.
 */
public class LogEvent
{
	public static final LogEvent DEBUG = new LogEvent("DEBUG");
	public static final LogEvent INFO = new LogEvent("INFO");
	public static final LogEvent WARN = new LogEvent("WARN");
	public static final LogEvent ERROR = new LogEvent("ERROR");
	public static final LogEvent FATAL = new LogEvent("FATAL");

	/** The priority constant of this event; a constant is its own. */
	private final LogEvent m_level;
	/** The name of the priority. */
	private final String m_description;
	private final Map m_values = new HashMap();

	private LogEvent(String description)
	{
		m_level = this;
		m_description = description;
	}

	private LogEvent(LogEvent level)
	{
		m_level = level;
		m_description = level.m_description;
	}

	/**
	 * Makes an event of this priority for the listener, holding the listener's
	 * name under "log-name" and the current time in milliseconds, as a decimal
	 * string, under "time-stamp".
	 * @param listener The listener, or null for an event without a log name.
	 * @return The new event.
	 */
	public final LogEvent newFor(LogListener listener)
	{
		LogEvent event = new LogEvent(m_level);
		if (listener != null)
			event.set("log-name", listener.getLogName());
		event.set("time-stamp", Long.toString(System.currentTimeMillis()));
		return event;
	}

	/**
	 * @return The priority constant of this event.
	 */
	public final LogEvent getLevel()
	{
		return m_level;
	}

	/**
	 * @return The name of this priority, such as "DEBUG".
	 */
	public final String getDescription()
	{
		return m_description;
	}

	/**
	 * @return The name of this event's priority.
	 */
	public final String getType()
	{
		return m_level.getDescription();
	}

	/**
	 * @param key The name of the value.
	 * @param value The value.
	 */
	public final void set(String key, Object value)
	{
		m_values.put(key, value);
	}

	/**
	 * @param key The name of the value.
	 * @return The value, or null if none was set.
	 */
	public final Object get(String key)
	{
		return m_values.get(key);
	}

	public String toString()
	{
		return getType() + " " + m_values;
	}
}
