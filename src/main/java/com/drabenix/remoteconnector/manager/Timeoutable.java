package com.drabenix.remoteconnector.manager;

/**
 * Interface implemented by classes that may be timed out by their
 * owner.
 */

public interface Timeoutable
{
	public static final long DEFAULT_TIMEOUT_LENGTH = 1000L * 60L * 30L; // 30 minutes
	public static final long NO_TIMEOUT_LENGTH = -1L; // Disable timeouts

	public boolean hasExpired();

	// Set the item as timed out.
	public void timeout( int reason );

	// Get the time this item will expire
	public long getTimeoutTime();

}
