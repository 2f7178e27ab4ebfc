package com.drabenix.connector.manager;

/**
 * Indicates to the ConnectionManager that the Message receiver does not have a handler.
 */

public final class NoHandlerException extends Exception {
	/**
	 * Creates a new NoHandlerException with a supplied description detail message.
     *
	 * @param message A description string
	 */
	public NoHandlerException(String message) {
		super(message);
	}
}
