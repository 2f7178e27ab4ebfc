package com.drabenix.util.workunit;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates work units on the client and binds them to their streams on the server.
 */
public final class WorkUnitFactory
{
	private WorkUnitFactory()
	{
	}

	/**
	 * Creates a work unit over a copy of the request's entries. The "data" entry is left
	 * out: it travels as the message's trailer and comes back as the input stream.
	 */
	public static WorkUnit create(String id, Map data)
	{
		Map copy = new HashMap(data);
		copy.remove("data");
		return new WorkUnit(id, copy);
	}

	/**
	 * Gives the work unit the request's input and the response's output.
	 */
	public static void bind(WorkUnit workUnit, InputStream in, OutputStream out)
	{
		workUnit.bind(in, out);
	}
}
