package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The connection to the peer was lost.
 */
public class LostConnectionException extends TLException
{
	/** Creates the exception. */
	public LostConnectionException()
	{
		super("The connection to the peer was lost", null);
	}

	/**
	 * @param cause The cause.
	 */
	public LostConnectionException(Throwable cause)
	{
		super("The connection to the peer was lost", cause);
	}
}
