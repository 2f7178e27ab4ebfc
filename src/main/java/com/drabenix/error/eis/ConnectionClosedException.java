package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * The connection has been closed.
 */
public class ConnectionClosedException extends TLException
{
	/** Creates the exception. */
	public ConnectionClosedException()
	{
		super("The connection is closed", null);
	}
}
