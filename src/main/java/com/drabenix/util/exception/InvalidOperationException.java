package com.drabenix.util.exception;

/**
 * An operation was given something it cannot work with.
 */
public class InvalidOperationException extends Exception
{
	/**
	 * @param message The message.
	 */
	public InvalidOperationException(String message)
	{
		super(message);
	}
}
