package com.drabenix.util;

/**
 * Counts the references to a shared object.
 */
public final class ReferenceCounter
{
	/** The counted object. */
	private final Object m_object;

	/** The number of references. */
	private int m_count;

	/**
	 * @param object The counted object; its count starts at zero.
	 */
	public ReferenceCounter(Object object)
	{
		m_object = object;
	}

	/** @return The counted object. */
	public Object getObject()
	{
		return m_object;
	}

	/** Adds a reference. */
	public synchronized void increment()
	{
		m_count++;
	}

	/**
	 * Drops a reference.
	 * @return True once no reference is left.
	 */
	public synchronized boolean decrementAssert()
	{
		return --m_count <= 0;
	}
}
