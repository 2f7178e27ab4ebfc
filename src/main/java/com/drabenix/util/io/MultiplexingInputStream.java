package com.drabenix.util.io;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads the given streams one after another as one stream. Closing it closes them all.
 */
public class MultiplexingInputStream extends SequenceInputStream
{
	public MultiplexingInputStream(InputStream[] streams)
	{
		super(Collections.enumeration(Arrays.asList(streams)));
	}
}
