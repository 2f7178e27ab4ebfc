package com.drabenix.util;

/**
 * A string buffer without synchronization, for text built by one thread.
 */
public final class UnsyncStringBuffer
{
	/** The text built so far. */
	private final StringBuilder m_buffer = new StringBuilder();

	/**
	 * Appends the text of a value.
	 * @param value The value.
	 * @return This buffer.
	 */
	public UnsyncStringBuffer append(Object value)
	{
		m_buffer.append(value);
		return this;
	}

	/** @return The text built so far. */
	public String toString()
	{
		return m_buffer.toString();
	}
}
