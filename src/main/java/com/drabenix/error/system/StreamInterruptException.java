package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * Reading or writing a stream was interrupted.
 */
public class StreamInterruptException extends TLException
{
	/** Creates the exception. */
	public StreamInterruptException()
	{
		super("The stream was interrupted", null);
	}
}
