package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * A null connection handle was given.
 */
public class ConnectionNullException extends TLException
{
	/** Creates the exception. */
	public ConnectionNullException()
	{
		super("The connection handle is null", null);
	}
}
