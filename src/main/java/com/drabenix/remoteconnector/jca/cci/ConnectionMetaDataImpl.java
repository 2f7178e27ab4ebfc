package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.resources.AdapterProperties;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * <p>The <code>ConnectionMetaDataImpl</code> class provides information
 * about the underlying EIS instance connected through an EIS Connection.
 */
public final class ConnectionMetaDataImpl implements ConnectionMetaData {

    /**
     * <code>m_managedConnection</code> field represents a reference to ManagedConnectionImpl class.
     */
    private final ManagedConnectionImpl m_managedConnection;

    /**
     * Product and vendor values come from adapter properties. The user name comes from the managed
     * connection.
     */
    private final AdapterProperties m_metaData;

    /**
     * The <code>ConnectionMetaDataImpl</code> constructor.
     *
     * @throws ResourceException if Failed to get the information about resource adapter
     *                           configuration.
     */
    ConnectionMetaDataImpl(ManagedConnectionImpl mc) throws ResourceException {
        m_managedConnection = mc;
        // Any Throwable, including Errors, raised while loading adapter properties becomes an
        // EISResourceException. Its stack trace is first written to the managed connection's log
        // writer.
        try {
            m_metaData = AdapterProperties.getInstance();
        } catch (final Throwable e) {
            // Convert the Throwable to ResourceException.
            final ResourceException re = new EISResourceException(e);
            // write to the log stream
            e.printStackTrace(mc.getLogWriter());
            throw re;
        }
    }

    /**
     * This method returns the EIS Product Name
     */
    public String getEISProductName() throws ResourceException {
        return m_metaData.getEISProductName();
    }

    /**
     * This method returns the EIS Product Version
     */
    public String getEISProductVersion() throws ResourceException {
        return m_metaData.getEISProductVersion();
    }

    /**
     * This method returns EIS Instance User Name
     * It is the user name used to login to eis instance.
     */
    public String getUserName() throws ResourceException {
        // Read from the managed connection on every call, so it reflects that connection's current
        // user.
        return m_managedConnection.getUser();
    }
    /**
     * This method returns the EIS Vendor Name
     */
    public String getEISVendorName() throws ResourceException {
        return m_metaData.getEISVendorName();
    }
}
