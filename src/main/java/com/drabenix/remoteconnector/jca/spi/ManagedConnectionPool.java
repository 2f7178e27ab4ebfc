/*
 * Pools ManagedConnectionImpl objects by filling in the content hooks of BaseObjectPool. New
 * entries come from the factory given to setFactory, and a destroyed connection fails validation.
 * Reset runs cleanup, which invalidates the connection's handles, and expiry destroys the
 * connection and closes its facade. Each ResourceException is wrapped in the matching pool
 * exception.
 */
package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.error.pool.ExpireContentException;
import com.drabenix.error.pool.ResetContentException;
import com.drabenix.util.npool.BaseObjectPool;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

public class ManagedConnectionPool extends BaseObjectPool {
    private ManagedConnectionFactory m_factory;

    private static final boolean DEBUG = false;
    private static final String CLASS_NAME = ManagedConnectionPool.class.getName();

    /**
     * Must be called before the pool creates any content, since createContent dereferences this
     * factory.
     */
    public void setFactory(ManagedConnectionFactory factory) {
        m_factory = factory;
    }

    protected Object createContent() throws PoolException {
        try {
            // With both a null subject and null request info, getPasswordCredential returns null,
            // so the connection is built without a looked-up credential.
            return m_factory.createManagedConnection(null, null);
        } catch (ResourceException e) {
            throw new CreateContentException(e);
        }
    }

    protected boolean validateContent(Object content) {
        return !((ManagedConnectionImpl) content).isDestroyed();
    }

    /**
     * cleanup throws if the connection was already destroyed, and that failure surfaces here as a
     * ResetContentException.
     */
    protected void resetContent(Object content) throws PoolException {
        try {
            ((ManagedConnectionImpl) content).cleanup();
        } catch (ResourceException re) {
            throw new ResetContentException(re);
        }
    }

    protected void expireContent(Object content) throws PoolException {
        try {
            ((ManagedConnectionImpl) content).destroy();
        } catch (ResourceException re) {
            throw new ExpireContentException(re);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Utility methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Logging hook; currently writes nothing.
     *
     * @param method  method name
     * @param message logging message
     */
    private void log(String method, String message) {
    }
}
