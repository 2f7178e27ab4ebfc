package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

/**
 * <code>EISConnection</code> interface extends Connection interface.
 */

public interface EISConnection extends Connection {

    /**
     * Get this EISConnection's ManagedConnection.
     *
     * @return a ManagedConnection object that creates this ConnectionHandle.
     */

    public ManagedConnectionImpl getManagedConnection();

    /**
     * Indicates if this EISConnection is closed, i.e. has been invalidated.
     *
     * @return <code>true</code> if this EISConnection was closed. <code>false</code> otherwise.
     */

    public boolean isClosed();

    /**
     * Associate with the specified managed connection.
     *
     * @param managedConnection the managed connection to which the
     *                          connection is reassociated.
     *
     * @throws ResourceException If error occurs.
     */

    public void associateConnection(ManagedConnectionImpl managedConnection) throws ResourceException;

    /**
     * Invalidate this Connection so that this connection cannot be used.
     */

    public void invalidate();

    /**
     * Set a custom session ID for the connection.
     *
     * @param session  the custom session ID to use for the connection.
     *
     * @throws ResourceException If unable to set the session ID
     */

    public void setSessionID(String session)
    throws ResourceException;

    /**
     * Get the session handle for this connection.
     *
     * @return the session handle
     * @throws ResourceException if session handle cannot be obtained.
     */

    public String getSessionID() throws ResourceException;

}
