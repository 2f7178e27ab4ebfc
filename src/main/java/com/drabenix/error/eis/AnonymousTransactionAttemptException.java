package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * An unauthenticated connection asked for a transaction.
 */
public class AnonymousTransactionAttemptException extends TLException
{
	/** Creates the exception. */
	public AnonymousTransactionAttemptException()
	{
		super("A connection without a user cannot take part in a transaction", null);
	}
}
