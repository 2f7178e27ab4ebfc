package com.drabenix.util.nlog;

/**
 * A log or the log manager could not be had.
 */
public class LogException extends Exception
{
	/**
	 * @param message The message.
	 */
	public LogException(String message)
	{
		super(message);
	}

	/**
	 * @param message The message.
	 * @param cause The failure behind it.
	 */
	public LogException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
