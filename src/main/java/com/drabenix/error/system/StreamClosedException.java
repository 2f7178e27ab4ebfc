package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The stream has been closed.
 */
public class StreamClosedException extends TLException
{
	/** Creates the exception. */
	public StreamClosedException()
	{
		super("The stream is closed", null);
	}
}
