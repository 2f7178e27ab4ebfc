package com.drabenix.error;

import java.text.MessageFormat;

/**
 * The base exception of the code base. Its message is a pattern of its own
 * class with the arguments given by {@link #setArguments(Object[])} filled in,
 * followed by the message of the wrapped cause.
 */
public class TLException extends Exception implements TLMessageEnabled
{
	/** The message pattern. */
	private final String m_pattern;

	/** The message arguments. */
	private Object[] m_arguments;

	/** The locale for messages. */
	private String m_defaultUserLocale;

	/** Whether the message is meant for the user. */
	private boolean m_userFacing;

	/** Whether the exception has been promoted. */
	private boolean m_promoted;

	/**
	 * Wraps a cause, whose message becomes this one's.
	 * @param cause The cause, or null.
	 */
	public TLException(Throwable cause)
	{
		this(null, cause);
	}

	/**
	 * @param pattern The message pattern, {0} and on for the arguments.
	 * @param cause The cause, or null.
	 */
	protected TLException(String pattern, Throwable cause)
	{
		super(cause);
		m_pattern = pattern;
	}

	/**
	 * Sets the values that the message pattern names.
	 * @param arguments The message arguments.
	 */
	public void setArguments(Object... arguments)
	{
		m_arguments = arguments;
	}

	/** Marks the exception as promoted. */
	public void promote()
	{
		m_promoted = true;
	}

	/** {@inheritDoc} */
	public TLMessageEnabled getTLException()
	{
		return this;
	}

	/** {@inheritDoc} */
	public String getCode()
	{
		return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
	}

	/** {@inheritDoc} */
	public String getDefaultUserLocale()
	{
		return m_defaultUserLocale;
	}

	/** {@inheritDoc} */
	public void setDefaultUserLocale(String userLocale)
	{
		m_defaultUserLocale = userLocale;
	}

	/** {@inheritDoc} */
	public boolean isInternationalizable()
	{
		return false;
	}

	/** {@inheritDoc} */
	public boolean isUserFacing()
	{
		return m_userFacing;
	}

	/** {@inheritDoc} */
	public void makeUserFacing()
	{
		m_userFacing = true;
	}

	/** {@inheritDoc} */
	public String getMessage()
	{
		return getMessage(m_defaultUserLocale);
	}

	/** {@inheritDoc} */
	public String getMessage(String userLocale)
	{
		String message = getUnformatedMessage(userLocale);
		if (m_pattern == null)
		{
			return message;
		}
		if (m_arguments != null)
		{
			message = MessageFormat.format(message, m_arguments);
		}
		if (getCause() != null)
		{
			message = message + ": " + getCause().getMessage();
		}
		return message;
	}

	/** {@inheritDoc} */
	public boolean isPromoted()
	{
		return m_promoted;
	}

	/** {@inheritDoc} */
	public void printFullLog()
	{
		System.err.println(getCode() + ": " + getMessage());
		printStackTrace();
	}

	/** {@inheritDoc} */
	public String getUnformatedMessage(String userLocale)
	{
		if (m_pattern == null)
		{
			return getCause() == null ? null : getCause().getMessage();
		}
		return m_pattern;
	}

	/** {@inheritDoc} */
	public Object[] getArguments()
	{
		return m_arguments;
	}

	/** {@inheritDoc} */
	public boolean isThrowable()
	{
		return true;
	}
}
