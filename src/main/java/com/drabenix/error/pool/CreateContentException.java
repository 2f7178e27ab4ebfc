package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * A pool could not create an object.
 */
public class CreateContentException extends PoolException
{
	/**
	 * @param cause The cause.
	 */
	public CreateContentException(Throwable cause)
	{
		super("The pool could not create its content", cause);
	}
}
