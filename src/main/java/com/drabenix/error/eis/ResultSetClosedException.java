package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * The result set has been closed.
 */
public class ResultSetClosedException extends TLException
{
	/** Creates the exception. */
	public ResultSetClosedException()
	{
		super("The result set is closed", null);
	}
}
