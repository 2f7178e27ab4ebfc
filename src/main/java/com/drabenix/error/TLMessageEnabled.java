package com.drabenix.error;

/**
 * The message facility shared by the code base's exceptions: a code, a message
 * built from a pattern and its arguments, and the user-facing and promoted marks.
 */
public interface TLMessageEnabled
{
	/** @return The exception that holds the message. */
	TLMessageEnabled getTLException();

	/** @return The code naming the error. */
	String getCode();

	/** @return The locale for messages, or null for the default. */
	String getDefaultUserLocale();

	/** @param userLocale The locale for messages. */
	void setDefaultUserLocale(String userLocale);

	/** @return Whether the message can be given in other locales. */
	boolean isInternationalizable();

	/** @return Whether the message is meant for the user. */
	boolean isUserFacing();

	/** Marks the message as meant for the user. */
	void makeUserFacing();

	/** @return The message for the default locale. */
	String getMessage();

	/** @return The message, its arguments filled in. */
	String getMessage(String userLocale);

	/** @return Whether the exception has been promoted. */
	boolean isPromoted();

	/** Prints the message and the trace to the standard error stream. */
	void printFullLog();

	/** @return The message pattern, its arguments not filled in. */
	String getUnformatedMessage(String userLocale);

	/** @return The message arguments, or null. */
	Object[] getArguments();

	/** @return Whether this is a Throwable. */
	boolean isThrowable();
}
