package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * Executing an interaction failed.
 */
public class ExecuteInteractionFailedException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public ExecuteInteractionFailedException(Throwable cause)
	{
		super("The interaction failed", cause);
	}
}
