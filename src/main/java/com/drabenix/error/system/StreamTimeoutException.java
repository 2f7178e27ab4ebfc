package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A stream timed out.
 */
public class StreamTimeoutException extends TLException
{
	/** Creates the exception. */
	public StreamTimeoutException()
	{
		super("The stream timed out", null);
	}
}
