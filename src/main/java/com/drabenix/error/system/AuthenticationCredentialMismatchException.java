package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The credentials given do not match the connection's.
 */
public class AuthenticationCredentialMismatchException extends TLException
{
	/** Creates the exception. */
	public AuthenticationCredentialMismatchException()
	{
		super("The credentials do not match the connection's user", null);
	}
}
