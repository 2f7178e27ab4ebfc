package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A file to send does not exist.
 */
public class FileNotExistException extends TLException
{
	/** Creates the exception. */
	public FileNotExistException()
	{
		super("The file {0} does not exist", null);
	}
}
