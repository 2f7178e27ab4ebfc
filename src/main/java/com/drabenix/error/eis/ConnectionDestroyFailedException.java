package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * Destroying a managed connection failed.
 */
public class ConnectionDestroyFailedException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public ConnectionDestroyFailedException(Throwable cause)
	{
		super("The connection could not be destroyed", cause);
	}
}
