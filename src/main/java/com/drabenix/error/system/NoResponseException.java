package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The peer did not respond.
 */
public class NoResponseException extends TLException
{
	/** Creates the exception. */
	public NoResponseException()
	{
		super("No response came from the peer", null);
	}
}
