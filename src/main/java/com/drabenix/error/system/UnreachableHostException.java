package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The remote host cannot be reached.
 */
public class UnreachableHostException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public UnreachableHostException(Throwable cause)
	{
		super("The host cannot be reached", cause);
	}
}
