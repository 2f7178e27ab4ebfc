package com.drabenix.connector.jca;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;

/**
 * JCA security exception that delegates its message handling to a
 * TigerLogic message-enabled exception.
 */
public class EISSecurityException
	extends javax.resource.spi.SecurityException
	implements TLMessageEnabled
{
	/**
	 * Wraps the given exception, reusing it as message facility when it is
	 * already message-enabled.
	 *
	 * @param e The root exception.
	 */
	public EISSecurityException(Throwable e)
	{
		// e.getMessage() is read first, so a null e throws NullPointerException. The superclass
		// keeps this text, but getMessage() below delegates instead of returning it.
		super(e.getMessage());

		if (e instanceof TLMessageEnabled)
		{
			// A message-enabled root is used directly, so locale or user-facing changes made
			// through this exception also change the root itself.
			m_messageException = (TLMessageEnabled) e;
		}
		else
		{
			// Any other root is wrapped in a new TLException that carries it.
			m_messageException = new TLException(e);
		}
	}

	/** {@inheritDoc} */
	public TLMessageEnabled getTLException()
	{
		return m_messageException;
	}

	/** {@inheritDoc} */
	public String getCode()
	{
		return m_messageException.getCode();
	}

	/** {@inheritDoc} */
	public String getDefaultUserLocale()
	{
		return m_messageException.getDefaultUserLocale();
	}

	/** {@inheritDoc} */
	public void setDefaultUserLocale(String userLocale)
	{
		m_messageException.setDefaultUserLocale(userLocale);
	}

	/** {@inheritDoc} */
	public boolean isInternationalizable()
	{
		return m_messageException.isInternationalizable();
	}

	/** {@inheritDoc} */
	public String getMessage(String userLocale)
	{
		return m_messageException.getMessage(userLocale);
	}

	/** {@inheritDoc} */
	public boolean isPromoted()
	{
		return m_messageException.isPromoted();
	}

	/** {@inheritDoc} */
	public void printFullLog()
	{
		m_messageException.printFullLog();
	}

	/** {@inheritDoc} */
	public String getUnformatedMessage(String userLocale)
	{
		return m_messageException.getUnformatedMessage(userLocale);
	}

	/** {@inheritDoc} */
	public Object[] getArguments()
	{
		return m_messageException.getArguments();
	}

	/** {@inheritDoc} */
	public String getMessage()
	{
		return m_messageException.getMessage();
	}

	/** {@inheritDoc} */
	public boolean isUserFacing()
	{
		return m_messageException.isUserFacing();
	}

	/** {@inheritDoc} */
	public void makeUserFacing()
	{
		m_messageException.makeUserFacing();
	}

	/** Internal handle to the message facility. */
	private TLMessageEnabled m_messageException;

	/** {@inheritDoc} */
	public final boolean isThrowable()
	{
		return true;
	}
}
