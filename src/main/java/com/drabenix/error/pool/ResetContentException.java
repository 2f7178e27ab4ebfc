package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * A pool could not reset an object.
 */
public class ResetContentException extends PoolException
{
	/**
	 * @param cause The cause.
	 */
	public ResetContentException(Throwable cause)
	{
		super("The pool could not reset its content", cause);
	}
}
