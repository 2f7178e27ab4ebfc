package com.drabenix.util.io;

import com.drabenix.util.event.Event;

/**
 * Fired by a MessageInputStream for each message it reads.
 */
public class MessageEvent extends Event
{
	/** The code of a message carrying the result's metadata map. */
	public static final int METADATA = 1;

	/** The code of a message carrying a warning or error. */
	public static final int EXCEPTION = 2;

	private final Message m_message;

	public MessageEvent(int eventCode, Message message)
	{
		super(eventCode);
		m_message = message;
	}

	public final Message getMessage()
	{
		return m_message;
	}
}
