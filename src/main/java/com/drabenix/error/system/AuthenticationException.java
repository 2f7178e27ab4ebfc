package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * Authentication failed.
 */
public class AuthenticationException extends TLException
{
	/**
	 * @param cause The cause.
	 */
	public AuthenticationException(Throwable cause)
	{
		super("Authentication of user {0} failed", cause);
	}
}
