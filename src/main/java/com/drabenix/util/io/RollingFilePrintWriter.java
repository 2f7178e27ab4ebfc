package com.drabenix.util.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A PrintWriter onto a file, for logs.
 */
public class RollingFilePrintWriter extends PrintWriter
{
	/**
	 * @param file The file; it is created if it does not exist.
	 * @param append <code>true</code> to write after the file's content,
	 *        <code>false</code> to start it empty.
	 * @throws IOException If the file cannot be opened for writing.
	 */
	public RollingFilePrintWriter(File file, boolean append)
		throws IOException
	{
		super(new FileWriter(file, append));
	}
}
