package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.resources.AdapterProperties;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata view for one managed connection. The product name and version come from the shared
 * AdapterProperties.
 */
public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData {
    private final ManagedConnectionImpl m_managedConnection;
    private final AdapterProperties m_metaData;

    private ManagedConnectionMetaDataImpl() {
        m_managedConnection = null;
        m_metaData = null;
    }

    /**
     * Create a ManagedConnectionMetaDataImpl instance
     */
    public ManagedConnectionMetaDataImpl(ManagedConnectionImpl managedConnection) throws ResourceException {
        // Any Throwable from loading AdapterProperties, Errors included, is logged to the
        // connection's writer and rethrown as EISResourceException.
        try {
            m_managedConnection = managedConnection;
            m_metaData = AdapterProperties.getInstance();
        } catch (Throwable e) {
            ResourceException re = new EISResourceException(e);

            e.printStackTrace(managedConnection.getLogWriter());

            throw re;
        }
    }

    /**
     * Return the product name of the underlying EIS instance.
     */
    public String getEISProductName() throws ResourceException {
        return m_metaData.getEISProductName();
    }

    /**
     * Return a product version of the underlying EIS instance.
     */
    public String getEISProductVersion() throws ResourceException {
        return m_metaData.getEISProductVersion();
    }

    /**
     * Return the maximum number of active connections that can be concurrently managed
     * through this resource adapter instance.
     *
     * @return maximum number of active connections.
     */
    public int getMaxConnections() throws ResourceException {
        // No limit is reported. Callers see the largest int value.
        return Integer.MAX_VALUE;
    }

    /**
     * Return the user name for this connection
     */
    public String getUserName() throws ResourceException {
        // Delegates to the managed connection, which needs its authentication object set.
        return m_managedConnection.getUser();
    }
}
