package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the pools and holds them by name.
 */
public final class PoolFactory
{
	/** The single instance. */
	private static final PoolFactory INSTANCE = new PoolFactory();

	/** The pools by name. */
	private final Map m_pools = new HashMap();

	private PoolFactory()
	{
	}

	/** @return The single instance. */
	public static PoolFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Creates a pool of the given class and registers it under the key.
	 * @param key The name of the pool.
	 * @param className The pool class, with a public constructor without arguments.
	 * @return The new pool.
	 * @throws PoolException If the key is taken or the class cannot be made.
	 */
	public synchronized Pool createPool(String key, String className) throws PoolException
	{
		if (m_pools.containsKey(key))
		{
			throw new PoolException("The pool " + key + " already exists", null);
		}
		Pool pool;
		try
		{
			pool = (Pool) Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			throw new PoolException("The pool " + key + " could not be created", e);
		}
		m_pools.put(key, pool);
		return pool;
	}

	/**
	 * @param key The name of the pool.
	 * @return The pool registered under the key.
	 * @throws PoolException If there is none.
	 */
	public synchronized Pool retrievePool(String key) throws PoolException
	{
		Pool pool = (Pool) m_pools.get(key);
		if (pool == null)
		{
			throw new PoolException("There is no pool " + key, null);
		}
		return pool;
	}

	/**
	 * Unregisters a pool.
	 * @param pool The pool.
	 */
	synchronized void removePool(Pool pool)
	{
		m_pools.values().remove(pool);
	}
}
