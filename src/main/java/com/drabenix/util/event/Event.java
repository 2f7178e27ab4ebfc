package com.drabenix.util.event;

/**
 * An event an EventNotifier hands to its listeners, named by its event code.
 */
public class Event
{
	private final int m_eventCode;

	public Event(int eventCode)
	{
		m_eventCode = eventCode;
	}

	public final int getEventCode()
	{
		return m_eventCode;
	}
}
