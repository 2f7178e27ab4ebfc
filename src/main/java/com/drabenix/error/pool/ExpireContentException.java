package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * A pool could not expire an object.
 */
public class ExpireContentException extends PoolException
{
	/** Creates the exception. */
	public ExpireContentException()
	{
		super("The pool could not expire its content", null);
	}

	/**
	 * @param cause The cause.
	 */
	public ExpireContentException(Throwable cause)
	{
		super("The pool could not expire its content", cause);
	}
}
