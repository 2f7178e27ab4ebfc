package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A stream to write to is missing.
 */
public class NoStreamException extends TLException
{
	/** Creates the exception. */
	public NoStreamException()
	{
		super("There is no stream to write to", null);
	}
}
