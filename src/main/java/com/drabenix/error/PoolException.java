package com.drabenix.error;

/**
 * A failure of an object pool.
 */
public class PoolException extends TLException
{
	/**
	 * @param message The message pattern.
	 * @param cause The cause, or null.
	 */
	public PoolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
