package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * A pool could not be had.
 */
public class PoolRetrieveException extends PoolException
{
	/**
	 * @param cause The cause.
	 */
	public PoolRetrieveException(Throwable cause)
	{
		super("The pool {0} could be neither created nor retrieved", cause);
	}
}
