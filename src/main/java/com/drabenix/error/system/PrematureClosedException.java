package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A stream was closed before its end.
 */
public class PrematureClosedException extends TLException
{
	/** Creates the exception. */
	public PrematureClosedException()
	{
		super("The stream was closed before it was complete", null);
	}
}
