package com.drabenix.util.ntask;

/**
 * The settings of a Processor's threads, read again whenever the Processor
 * needs them.
 */
public interface ProcessorContext
{
	/**
	 * Logs the failure of a Worker.
	 * @param exception The failure.
	 * @param message A description.
	 */
	void logException(Exception exception, String message);

	/** @return The most threads the Processor runs at once. */
	int getMaximumPoolSize();

	/** @return The threads the Processor keeps however long they are idle. */
	int getMinimumPoolSize();

	/** @return The milliseconds a thread above the minimum may stay idle. */
	long getMaximumIdleTime();

	/** @return True if the threads are daemon threads. */
	boolean isDaemon();
}
