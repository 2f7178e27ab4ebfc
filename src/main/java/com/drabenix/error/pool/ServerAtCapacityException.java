package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * The server or a pool has reached its maximum capacity.
 */
public class ServerAtCapacityException extends PoolException
{
	/**
	 * @param cause The cause.
	 */
	public ServerAtCapacityException(Throwable cause)
	{
		super("The server is at its capacity", cause);
	}
}
