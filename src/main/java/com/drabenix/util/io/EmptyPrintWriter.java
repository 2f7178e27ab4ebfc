package com.drabenix.util.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that writes nothing, standing in where no log writer is set.
 */
public class EmptyPrintWriter extends PrintWriter
{
	public EmptyPrintWriter()
	{
		super(new Writer()
		{
			public void write(char[] buffer, int offset, int length)
			{
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
	}
}
