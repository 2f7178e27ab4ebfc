/*
 * Extends the CCI Connection with what the adapter needs from a handle: its managed connection,
 * closed state, reassociation, invalidation and session id access.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

public interface EISConnection
	extends Connection {

	ManagedConnectionImpl getManagedConnection();
	boolean isClosed();
	void associateConnection(ManagedConnectionImpl managedConnection) throws ResourceException;
	void invalidate();
	void setSessionID(String sessionID) throws ResourceException;
    String getSessionID() throws ResourceException;
}
