package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * A pool has no object to give.
 */
public class PoolIdleException extends PoolException
{
	/** Creates the exception. */
	public PoolIdleException()
	{
		super("The pool is idle", null);
	}
}
