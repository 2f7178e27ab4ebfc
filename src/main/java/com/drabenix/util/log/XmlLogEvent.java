package com.drabenix.util.log;

/**
 * What a class gives its TraceLog: the class's name, an exception and data.
 * One event can be cleared and filled again for each entry.
 */
public class XmlLogEvent
{
	private final String m_className;
	private Throwable m_exception;
	private String m_data;

	/**
	 * @param className The name of the class that logs.
	 */
	public XmlLogEvent(String className)
	{
		m_className = className;
	}

	/**
	 * Drops the exception and data.
	 */
	public void clear()
	{
		m_exception = null;
		m_data = null;
	}

	/**
	 * @param exception The exception to log.
	 */
	public void setException(Throwable exception)
	{
		m_exception = exception;
	}

	/**
	 * @param data The text to log.
	 */
	public void setData(String data)
	{
		m_data = data;
	}

	/**
	 * @return The exception, or null.
	 */
	Throwable getException()
	{
		return m_exception;
	}

	/**
	 * @return The class name followed by the data.
	 */
	String getMessage()
	{
		return m_className + ": " + m_data;
	}
}
