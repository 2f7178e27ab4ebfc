package com.drabenix.util.ntask;

/**
 * A piece of work a Processor runs on one of its threads.
 */
public interface Worker
{
	/** Does the work. */
	void execute();
}
