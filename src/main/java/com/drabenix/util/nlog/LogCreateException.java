package com.drabenix.util.nlog;

/**
 * A log manager or log listener could not be created.
 */
public class LogCreateException extends LogException
{
	/**
	 * @param message The message.
	 * @param cause The failure behind it.
	 */
	public LogCreateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
