package com.drabenix.util.security;

/**
 * Authenticates the credentials that a client sends.
 */
public interface AuthenticationHandler
{
	/**
	 * @param credentials The credentials the client sent.
	 * @return The serialized answer: the authenticated credentials, or the exception that refuses them.
	 */
	byte[] authenticate(Object credentials);
}
