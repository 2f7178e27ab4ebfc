package com.drabenix.util.ntask;

import java.util.LinkedList;

/**
 * A pool of threads that run Workers. It starts a thread for a Worker when
 * none is idle, up to its context's maximum, and queues Workers beyond that.
 * Threads above the context's minimum end after its maximum idle time.
 */
public final class Processor
{
	/** The name of the threads. */
	private final String m_name;

	/** The settings of the threads. */
	private ProcessorContext m_context;

	/** The Workers waiting for a thread. */
	private final LinkedList m_workers = new LinkedList();

	/** The running threads. */
	private int m_threadCount;

	/** The threads waiting for a Worker. */
	private int m_idleCount;

	/** True once closed: idle threads end. */
	private boolean m_isClosed;

	/**
	 * @param name The name of the threads.
	 * @param context The settings of the threads, or null until configured.
	 */
	Processor(String name, ProcessorContext context)
	{
		m_name = name;
		m_context = context;
	}

	/**
	 * Takes new settings; the threads follow them from now on.
	 * @param context The settings of the threads.
	 */
	public synchronized void configure(ProcessorContext context)
	{
		m_context = context;
		startThreads();
		notifyAll();
	}

	/**
	 * Runs a Worker on one of the threads.
	 * @param worker The Worker.
	 */
	public synchronized void execute(Worker worker)
	{
		m_workers.addLast(worker);
		startThreads();
		notify();
	}

	/**
	 * @return True if a new Worker would find no thread to run it.
	 */
	public synchronized boolean isAtMaxCapacity()
	{
		return m_idleCount <= m_workers.size() && m_threadCount >= m_context.getMaximumPoolSize();
	}

	/** Ends the threads once no Worker is left. */
	public synchronized void close()
	{
		m_isClosed = true;
		notifyAll();
	}

	/** Starts threads for the Workers the idle threads cannot take, up to the maximum. */
	private void startThreads()
	{
		while (m_workers.size() > m_idleCount && m_threadCount < m_context.getMaximumPoolSize())
		{
			Thread thread = new Thread(new Runner((Worker) m_workers.removeFirst()), m_name + "-" + m_threadCount);
			thread.setDaemon(m_context.isDaemon());
			m_threadCount++;
			thread.start();
		}
	}

	/**
	 * Waits for the next Worker.
	 * @return The Worker, or null when the calling thread is to end.
	 */
	private synchronized Worker nextWorker()
	{
		long idleSince = System.currentTimeMillis();
		while (m_workers.isEmpty())
		{
			long idleTime = System.currentTimeMillis() - idleSince;
			boolean isSurplus = m_threadCount > m_context.getMinimumPoolSize();
			if (m_isClosed || m_threadCount > m_context.getMaximumPoolSize()
				|| (isSurplus && idleTime >= m_context.getMaximumIdleTime()))
			{
				m_threadCount--;
				return null;
			}
			m_idleCount++;
			try
			{
				wait(isSurplus ? m_context.getMaximumIdleTime() - idleTime : 0);
			}
			catch (InterruptedException e)
			{
			}
			m_idleCount--;
		}
		return (Worker) m_workers.removeFirst();
	}

	/** The body of each thread. */
	private final class Runner implements Runnable
	{
		/** The Worker the thread was started for. */
		private final Worker m_firstWorker;

		Runner(Worker firstWorker)
		{
			m_firstWorker = firstWorker;
		}

		public void run()
		{
			Worker worker = m_firstWorker;
			while (worker != null)
			{
				try
				{
					worker.execute();
				}
				catch (RuntimeException e)
				{
					m_context.logException(e, "Worker failed: " + worker);
				}
				worker = nextWorker();
			}
		}
	}
}
