package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.resources.AdapterProperties;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * <code>ResourceAdapterMetaDataImpl</code> provides information about an
 * EIS system specific resource adapter.
 *
 * <P>An Application Server can use these details at deployment and runtime.
 */

public class ResourceAdapterMetaDataImpl
    implements ResourceAdapterMetaData 
{
    /**
     * Every getter delegates to the AdapterProperties instance obtained once here.
     */
    private final AdapterProperties m_adapterProperties;

    /**
     * Constructor.
     * 
     */
    public ResourceAdapterMetaDataImpl(ManagedConnectionFactory connectionFactory) throws ResourceException {
        ResourceException re;

    	// Load the adapter properties...
        try {
            // Any Throwable, including Errors, is wrapped in EISResourceException. Its stack trace
            // is printed to the factory's log writer before rethrowing.
            m_adapterProperties = AdapterProperties.getInstance();
        } catch (Throwable e) {
        	re = new EISResourceException(e);

            // Log exception if possible
            e.printStackTrace(connectionFactory.getLogWriter());
            throw re;
    	}
    }

    /**
     * Returns the version of the ResourceAdapter.
     */
    public String getAdapterVersion() {
    	return m_adapterProperties.getAdapterVersion();
    }

    /**
     * Returns version of the CCI specification supported by a ResourceAdapter
     * implementation.
     */
    public String getSpecVersion() {
    	return m_adapterProperties.getSpecVersion();
    }

    /**
     * Returns the name of the ResourceAdapter.
     */
    public String getAdapterName() {
    	return m_adapterProperties.getAdapterName();
    }

    /**
     * Returns the name of the ResourceAdapter vendor.
     */
    public String getAdapterVendorName() {
    	return m_adapterProperties.getAdapterVendorName();
    }

    /**
     * Returns a short description of the ResourceAdapter.
     */
    public String getAdapterShortDescription() {
        return m_adapterProperties.getAdapterShortDescription();
    }

    /**
     * Returns the interaction spec classnames supported.
     */
    public String[] getInteractionSpecsSupported() {
    	return m_adapterProperties.getInteractionSpecsSupported();
    }

    /**
     * Returns the true if in and out records are supported.
     */
    public boolean supportsExecuteWithInputAndOutputRecord() {
    	return m_adapterProperties.supportsExecuteWithInputAndOutputRecord();
    }

    /**
     * Returns true if the input record only is supported.
     */
    public boolean supportsExecuteWithInputRecordOnly() {
        return m_adapterProperties.supportsExecuteWithInputRecordOnly();
    }

    /**
     * Returns the true if local transaction is supported.
     */
    public boolean supportsLocalTransactionDemarcation() {
        return m_adapterProperties.supportsLocalTransactionDemarcation();
    }
}
