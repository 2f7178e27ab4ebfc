package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * Cleaning up a managed connection failed.
 */
public class CleanupConnectionFailedException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public CleanupConnectionFailedException(Throwable cause)
	{
		super("The connection could not be cleaned up", cause);
	}
}
