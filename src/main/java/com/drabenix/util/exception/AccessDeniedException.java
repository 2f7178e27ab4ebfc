package com.drabenix.util.exception;

/**
 * An operation was refused on a resource that does not allow it now.
 */
public class AccessDeniedException extends Exception
{
	/**
	 * @param message The message.
	 */
	public AccessDeniedException(String message)
	{
		super(message);
	}
}
