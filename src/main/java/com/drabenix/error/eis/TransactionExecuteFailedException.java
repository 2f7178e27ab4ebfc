package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * A transaction function failed.
 */
public class TransactionExecuteFailedException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public TransactionExecuteFailedException(Throwable cause)
	{
		super("The transaction function {0} failed", cause);
	}
}
