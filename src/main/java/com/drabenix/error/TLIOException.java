package com.drabenix.error;

import java.io.IOException;

/**
 * An IOException that carries a message-enabled cause, to which every
 * {@link TLMessageEnabled} member is delegated.
 */
public class TLIOException extends IOException implements TLMessageEnabled
{
	/** The exception that holds the message. */
	private final TLMessageEnabled m_tlException;

	/**
	 * @param cause The cause; one that is not message-enabled is wrapped in a TLException.
	 */
	public TLIOException(Throwable cause)
	{
		super(cause);
		m_tlException = (cause instanceof TLMessageEnabled)
			? ((TLMessageEnabled) cause).getTLException() : new TLException(cause);
	}

	/** {@inheritDoc} */
	public TLMessageEnabled getTLException()
	{
		return m_tlException;
	}

	/** {@inheritDoc} */
	public String getCode()
	{
		return m_tlException.getCode();
	}

	/** {@inheritDoc} */
	public String getDefaultUserLocale()
	{
		return m_tlException.getDefaultUserLocale();
	}

	/** {@inheritDoc} */
	public void setDefaultUserLocale(String userLocale)
	{
		m_tlException.setDefaultUserLocale(userLocale);
	}

	/** {@inheritDoc} */
	public boolean isInternationalizable()
	{
		return m_tlException.isInternationalizable();
	}

	/** {@inheritDoc} */
	public boolean isUserFacing()
	{
		return m_tlException.isUserFacing();
	}

	/** {@inheritDoc} */
	public void makeUserFacing()
	{
		m_tlException.makeUserFacing();
	}

	/** {@inheritDoc} */
	public String getMessage()
	{
		return m_tlException.getMessage();
	}

	/** {@inheritDoc} */
	public String getMessage(String userLocale)
	{
		return m_tlException.getMessage(userLocale);
	}

	/** {@inheritDoc} */
	public boolean isPromoted()
	{
		return m_tlException.isPromoted();
	}

	/** {@inheritDoc} */
	public void printFullLog()
	{
		m_tlException.printFullLog();
	}

	/** {@inheritDoc} */
	public String getUnformatedMessage(String userLocale)
	{
		return m_tlException.getUnformatedMessage(userLocale);
	}

	/** {@inheritDoc} */
	public Object[] getArguments()
	{
		return m_tlException.getArguments();
	}

	/** {@inheritDoc} */
	public boolean isThrowable()
	{
		return true;
	}
}
