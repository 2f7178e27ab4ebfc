package com.drabenix.util.npool;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.ServerAtCapacityException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool whose subclasses create, validate, reset and expire its content.
 * Free content is handed out most recently used first; free content idle
 * past the maximum idle time is expired at the next checkout, as long as the
 * pool keeps its minimum capacity.
 */
public abstract class BaseObjectPool implements Pool
{
	/** The free content, most recently used first. */
	private final LinkedList m_idleContent = new LinkedList();

	/** The content handed out. */
	private final List m_checkedOutContent = new ArrayList();

	/** The content the pool keeps however long it is idle. */
	private int m_minimumCapacity;

	/** The content the pool may hold at once. */
	private int m_maximumCapacity = Integer.MAX_VALUE;

	/** The milliseconds free content may stay idle. */
	private long m_maximumContentIdleTime = Long.MAX_VALUE;

	/**
	 * @return New content.
	 * @throws PoolException If it cannot be created.
	 */
	protected abstract Object createContent() throws PoolException;

	/**
	 * @param content The content.
	 * @return True if the content may be handed out.
	 */
	protected abstract boolean validateContent(Object content);

	/**
	 * Readies checked in content for its next user.
	 * @param content The content.
	 * @throws PoolException If it cannot be reset; it is then expired.
	 */
	protected abstract void resetContent(Object content) throws PoolException;

	/**
	 * Disposes of content that leaves the pool.
	 * @param content The content.
	 * @throws PoolException If it cannot be disposed of.
	 */
	protected abstract void expireContent(Object content) throws PoolException;

	/**
	 * Hands out valid free content, or new content below the maximum capacity.
	 * @return The content.
	 * @throws PoolException ServerAtCapacityException at the maximum capacity,
	 * or the failure to create content.
	 */
	public synchronized Object checkout() throws PoolException
	{
		long now = System.currentTimeMillis();
		while (!m_idleContent.isEmpty()
			&& m_idleContent.size() + m_checkedOutContent.size() > m_minimumCapacity
			&& now - ((IdleContent) m_idleContent.getLast()).m_since > m_maximumContentIdleTime)
		{
			expire(((IdleContent) m_idleContent.removeLast()).m_content);
		}
		Object content = null;
		while (content == null && !m_idleContent.isEmpty())
		{
			content = ((IdleContent) m_idleContent.removeFirst()).m_content;
			if (!validateContent(content))
			{
				expire(content);
				content = null;
			}
		}
		if (content == null)
		{
			if (m_checkedOutContent.size() >= m_maximumCapacity)
			{
				throw new ServerAtCapacityException(null);
			}
			content = createContent();
		}
		m_checkedOutContent.add(content);
		return content;
	}

	/**
	 * Takes back checked out content: valid content is reset and kept,
	 * other content is expired. Content not checked out is ignored.
	 * @param content The content.
	 */
	public synchronized void checkin(Object content)
	{
		if (!m_checkedOutContent.remove(content))
		{
			return;
		}
		if (validateContent(content))
		{
			try
			{
				resetContent(content);
				m_idleContent.addFirst(new IdleContent(content));
				return;
			}
			catch (PoolException e)
			{
			}
		}
		expire(content);
	}

	/** Expires all free content. */
	public synchronized void invalidateContent()
	{
		while (!m_idleContent.isEmpty())
		{
			expire(((IdleContent) m_idleContent.removeFirst()).m_content);
		}
	}

	/**
	 * Expires all free content and removes the pool from the PoolFactory.
	 * @throws PoolException Not thrown by this class.
	 */
	public void close() throws PoolException
	{
		PoolFactory.getInstance().removePool(this);
		invalidateContent();
	}

	/** @return The content the pool keeps however long it is idle. */
	public synchronized int getMinimumCapacity()
	{
		return m_minimumCapacity;
	}

	/** @param minimumCapacity The content the pool keeps however long it is idle. */
	public synchronized void setMinimumCapacity(int minimumCapacity)
	{
		m_minimumCapacity = minimumCapacity;
	}

	/** @param maximumCapacity The content the pool may hold at once. */
	public synchronized void setMaximumCapacity(int maximumCapacity)
	{
		m_maximumCapacity = maximumCapacity;
	}

	/** @param maximumContentIdleTime The milliseconds free content may stay idle. */
	public synchronized void setMaximumContentIdleTime(long maximumContentIdleTime)
	{
		m_maximumContentIdleTime = maximumContentIdleTime;
	}

	/**
	 * Expires content; it leaves the pool even when expiring it fails.
	 * @param content The content.
	 */
	private void expire(Object content)
	{
		try
		{
			expireContent(content);
		}
		catch (PoolException e)
		{
		}
	}

	/** Free content and the time it was checked in. */
	private static final class IdleContent
	{
		final Object m_content;
		final long m_since = System.currentTimeMillis();

		IdleContent(Object content)
		{
			m_content = content;
		}
	}
}
