package com.drabenix.util.event;

/**
 * Receives the events of the notifiers it is added to.
 */
public interface EventListener
{
	/**
	 * Called by the notifier for each event it fires.
	 */
	void notifyChangeEvent(EventNotifier notifier, Event event);
}
