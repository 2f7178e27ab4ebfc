package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * Creating a connection factory failed.
 */
public class CreateFactoryFailedException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public CreateFactoryFailedException(Throwable cause)
	{
		super("The connection factory could not be created", cause);
	}
}
