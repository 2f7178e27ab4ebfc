package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

/**
 * A pool of reusable objects, registered in the PoolFactory by name.
 */
public interface Pool
{
	/**
	 * Takes an object out of the pool, creating one if none is free.
	 * @return The object.
	 * @throws PoolException If no object can be had.
	 */
	Object checkout() throws PoolException;

	/**
	 * Gives back an object taken by {@link #checkout()}.
	 * @param content The object.
	 */
	void checkin(Object content);

	/**
	 * Expires the free objects and removes the pool from the PoolFactory.
	 * @throws PoolException If the pool cannot be closed.
	 */
	void close() throws PoolException;
}
