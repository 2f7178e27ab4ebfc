package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * Copying a stream failed.
 */
public class CopyFailedException extends TLException
{
	/** Creates the exception. */
	public CopyFailedException()
	{
		super("The stream copy failed: {0}", null);
	}
}
