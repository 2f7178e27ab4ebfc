package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The stream is not available.
 */
public class StreamUnavailableException extends TLException
{
	/** Creates the exception. */
	public StreamUnavailableException()
	{
		super("The stream is unavailable", null);
	}
}
