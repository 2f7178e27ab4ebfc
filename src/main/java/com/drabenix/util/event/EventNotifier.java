package com.drabenix.util.event;

/**
 * A source of events.
 */
public interface EventNotifier
{
	/**
	 * Adds a listener that is told of every later event.
	 */
	void addListener(EventListener listener);
}
