/*
 * Checks that a Processor whose ProcessorContext allows at most 2 threads runs six workers on
 * exactly two threads, neither of them the caller's. Each worker records its thread and counts
 * down a shared latch, and the test waits on that latch before closing the processor and checking
 * the recorded threads.
 */
package com.drabenix.util.ntask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessorTest
{
	@Test
	public void workersRunOnNoMoreThreadsThanTheContextAllows() throws Exception
	{
		// One count for each of the six workers.
		final CountDownLatch done = new CountDownLatch(6);
		final Set threads = Collections.synchronizedSet(new HashSet());
		Processor processor = ProcessorFactory.getProcessorFactory().createProcessor("Test", new ProcessorContext()
		{
			public void logException(Exception exception, String message)
			{
			}

			public int getMaximumPoolSize()
			{
				return 2;
			}

			public int getMinimumPoolSize()
			{
				return 0;
			}

			public long getMaximumIdleTime()
			{
				return 1000;
			}

			public boolean isDaemon()
			{
				return true;
			}
		});
		for (int i = 0; i < 6; i++)
		{
			processor.execute(new Worker()
			{
				public void execute()
				{
					threads.add(Thread.currentThread());
					try
					{
						// Keeps each worker busy for 20 ms, so the six do not finish one at a
						// time.
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
					}
					done.countDown();
				}
			});
		}
		// Fails the test if the six workers have not all run within 5 seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		processor.close();
		assertFalse(threads.contains(Thread.currentThread()));
		// Two distinct threads, matching getMaximumPoolSize.
		assertEquals(2, threads.size());
	}
}
