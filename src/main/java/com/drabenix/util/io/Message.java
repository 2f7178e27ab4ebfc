package com.drabenix.util.io;

import com.drabenix.error.TLMessageEnabled;

import java.io.Serializable;
import java.util.Map;

/**
 * The payload of an in-band message in a response stream (see MessageInputStream):
 * either the result's metadata map or the Throwable of a warning or error.
 */
public final class Message implements Serializable
{
	private Map m_metaData;
	private Throwable m_throwable;

	/**
	 * A metadata message; the map's values must be serializable.
	 */
	public Message(Map metaData)
	{
		m_metaData = metaData;
	}

	/**
	 * A warning or error message.
	 */
	public Message(Throwable throwable)
	{
		m_throwable = throwable;
	}

	public final Map getMetaData()
	{
		return m_metaData;
	}

	/**
	 * @return The throwable when it carries a code base message, otherwise null.
	 */
	public final TLMessageEnabled getMessage()
	{
		return (m_throwable instanceof TLMessageEnabled) ? (TLMessageEnabled) m_throwable : null;
	}

	public final Throwable getThrowable()
	{
		return m_throwable;
	}
}
