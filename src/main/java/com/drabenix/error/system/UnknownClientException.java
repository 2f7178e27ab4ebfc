package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A request came from a client that did not connect.
 */
public class UnknownClientException extends TLException
{
	/** Creates the exception. */
	public UnknownClientException()
	{
		super("The client {0} is unknown", null);
	}
}
