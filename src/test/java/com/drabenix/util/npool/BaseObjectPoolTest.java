/*
 * Checks two rules of BaseObjectPool through a subclass that counts the objects it creates and
 * records the ones it expires. Each test sets one limit, then checks objects out and in and
 * asserts on object identity and on those records.
 */
package com.drabenix.util.npool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drabenix.error.pool.ServerAtCapacityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BaseObjectPoolTest
{
	/** Pools new objects, counting them, and records the expired ones. */
	private static final class RecordingPool extends BaseObjectPool
	{
		/**
		 * Counts the createContent calls, so a test can tell a reused object from a new one.
		 */
		int m_created;
		final List m_expired = new ArrayList();

		protected Object createContent()
		{
			m_created++;
			return new Object();
		}

		protected boolean validateContent(Object content)
		{
			return true;
		}

		protected void resetContent(Object content)
		{
		}

		protected void expireContent(Object content)
		{
			m_expired.add(content);
		}
	}

	@Test
	public void checkoutPastTheMaximumCapacityIsRefusedUntilContentComesBack() throws Exception
	{
		RecordingPool pool = new RecordingPool();
		pool.setMaximumCapacity(2);
		Object first = pool.checkout();
		pool.checkout();
		try
		{
			pool.checkout();
			fail("checked out past the maximum capacity");
		}
		catch (ServerAtCapacityException e)
		{
		}
		pool.checkin(first);
		assertSame(first, pool.checkout());
		assertEquals(2, pool.m_created);
	}

	@Test
	public void contentIdlePastTheMaximumIdleTimeIsExpired() throws Exception
	{
		RecordingPool pool = new RecordingPool();
		pool.setMaximumContentIdleTime(50);
		Object first = pool.checkout();
		pool.checkin(first);
		// Sleeping 100 ms, twice the 50 ms idle limit, leaves the checked-in object idle past that
		// limit.
		Thread.sleep(100);
		assertNotSame(first, pool.checkout());
		// Only first may have been expired.
		assertEquals(Collections.singletonList(first), pool.m_expired);
	}
}
