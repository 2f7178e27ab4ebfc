package com.drabenix.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for copying and consuming streams.
 */
public final class StreamHelper
{
	private static final int BLOCK_SIZE = 1024;

	private StreamHelper()
	{
	}

	/**
	 * Copies the input to the output until the end of the input, blockSize bytes at a time.
	 * Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out, int blockSize) throws IOException
	{
		byte[] block = new byte[blockSize];
		int count;
		while ((count = in.read(block)) != -1)
			out.write(block, 0, count);
	}

	/**
	 * Reads the input to its end and returns its bytes decoded as UTF-8.
	 */
	public static String copyToString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out, BLOCK_SIZE);
		return out.toString("UTF-8");
	}

	/**
	 * Reads the input to its end, discarding the bytes.
	 */
	public static void drain(InputStream in) throws IOException
	{
		byte[] block = new byte[BLOCK_SIZE];
		while (in.read(block) != -1)
			;
	}
}
