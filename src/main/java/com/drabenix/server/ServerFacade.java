package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.util.workunit.WorkUnit;

/**
 * The server engine: runs each work unit that a client sends.
 */
public interface ServerFacade
{
	/**
	 * Runs a work unit: reads its request from its data and input stream,
	 * and writes the answer to its output stream.
	 * @param workUnit The bound work unit.
	 * @throws TLException If the work unit cannot be run.
	 */
	void execute(WorkUnit workUnit) throws TLException;
}
