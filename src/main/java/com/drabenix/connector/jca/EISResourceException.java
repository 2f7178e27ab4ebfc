package com.drabenix.connector.jca;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;

import java.net.InetAddress;

import javax.resource.ResourceException;

/**
 *	The EIS specific extension of ResourceException providing TigerLogic
 *  extensions and extra diagnostic info for the base JCA exception.
 *
 */
public class EISResourceException extends ResourceException
	implements TLMessageEnabled
{
	/** The system property key for the current domain. */
	private static final String TIGERLOGIC_DOMAIN_KEY = "tigerlogic.domain";

	/** The message prefix naming the current domain. */
	private static String m_domain;

	/** The internal message-enabled exception for this particular instance. */
	private TLMessageEnabled m_tlException;

	/** The default user locale for messages from this class. */
	private String m_defaultUserLocale;

	/**
	 * The domain prefix is computed once at class load and shared by every instance. Later changes
	 * to the system property have no effect.
	 */
	static
	{
		String domain = System.getProperty(TIGERLOGIC_DOMAIN_KEY);

		// An empty property value is treated the same as an unset one.
		if ( domain == null || domain.equals("") )
		{
			try
			{
				// InetAddress.toString gives the host name and address joined by a slash.
				domain = InetAddress.getLocalHost().toString();
			}
			catch( Exception e )
			{
				// Any failure to resolve the local host falls back to a fixed label, so class
				// initialization still completes.
				domain = "UNKNOWN_HOST";
			}
		}

		// For a domain of "east" the prefix is "[ east ]: ".
		m_domain = new StringBuffer()
			.append("[ ")
			.append(domain)
			.append(" ]: ")
			.toString();
	}

	/**
	 * Creates an instance with a linked exception. The exception will
	 * internally be set to the wrapped exception.
	 *
	 * @param e The linked exception.
	 *
	 * @exception	NullPointerException	If <code>e</code>
	 *				argument is <code>null</code>.
	 */
	public EISResourceException(Throwable e)
	{
		// e.getMessage() runs before any null check, so a null e throws NullPointerException here.
		// A null message is appended as "null".
		super(new StringBuffer()
			.append(m_domain)
			.append(e.getMessage())
			.toString());

		// The cause is set now, so a later initCause on this instance throws
		// IllegalStateException.
		initCause(e);

		if (null != e && e instanceof TLMessageEnabled)
		{
			m_tlException =	((TLMessageEnabled) e).getTLException();
		}
		else
		{
			// Any other cause is carried by a TLException whose message is this one's, domain prefix
			// included.
			m_tlException = new TLException(new Exception(super.getMessage(), e));
		}
	}

	/**
	 * Creates an instance with a given string for information.
	 *
	 * @param message The exception message.
	 */
	public EISResourceException(String message)
	{
		super(new StringBuffer()
			.append(m_domain)
			.append(message)
			.toString());
		m_tlException = new TLException(new Exception(super.getMessage()));
	}
	
	/**
	 * Creates an instance with a given string for information and an error
	 * code string.
	 *
	 * @param message The exception message.
	 * @param errorCode The error code for this exception.
	 */
	public EISResourceException(String message, String errorCode)
	{
		super(new StringBuffer()
			.append(m_domain)
			.append(message)
			.toString(), errorCode);
		m_tlException = new TLException(new Exception(super.getMessage()));
	}

	/**
	 * Sets the linked exception for this instance. This reference will be
	 * held onto and accessible later.
	 *
	 * @param ex The linked exception to set.
	 *
	 * @exception IllegalStateException The cause
	 *				has already been set.
	 * @exception IllegalArgumentException On self
	 *				reference (this).
	 */
	public final void setLinkedException(Exception ex)
	{
		super.setLinkedException(ex);
		// This runs after the superclass has taken the linked exception, so that exception is kept
		// even when initCause throws.
		initCause(ex);
	}
	
	/** {@inheritDoc} */
	public String getMessage()
	{
		// The text comes from the wrapped facility for m_defaultUserLocale, which is null until set.
		// It has the domain prefix unless the cause given was message-enabled.
		if (m_tlException != null)
		{
			return getMessage(m_defaultUserLocale);
		}
		else
		{
			return super.getMessage();
		}
	}
	
	/** {@inheritDoc} */
	public TLMessageEnabled getTLException()
	{
		return m_tlException.getTLException();
	}
	
	/** {@inheritDoc} */
	public String getCode()
	{
		return m_tlException.getCode();
	}
	
	/** {@inheritDoc} */
	public String getDefaultUserLocale()
	{
		return m_defaultUserLocale;
	}
	
	/**
	 * Sets the locale for messages of this object.
	 * @param userLocale A locale specification.
	 */
	public void setDefaultUserLocale(String userLocale)
	{
		m_defaultUserLocale = userLocale;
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
		// super.getMessage() keeps the domain prefix in this log line whatever getMessage()
		// returns.
		System.err.println(new StringBuffer()
			.append(getClass().toString())
			.append(":")
			.append(super.getMessage())
			.toString());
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
	public final boolean isThrowable()
	{
		return true;
	}
}
