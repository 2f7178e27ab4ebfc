package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.resources.AdapterProperties;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Every answer comes from the shared AdapterProperties instance; this object holds no other state.
 */
public class ResourceAdapterMetaDataImpl implements ResourceAdapterMetaData {
	private final AdapterProperties m_adapterProperties;

	public ResourceAdapterMetaDataImpl(ManagedConnectionFactory connectionFactory)
			throws ResourceException {
		// Any Throwable from loading the properties, Errors included, is written to the factory's
		// log writer and rethrown as an EISResourceException, so callers only see a
		// ResourceException. If getting the log writer itself fails, that ResourceException is
		// thrown instead.
		try {
			m_adapterProperties = AdapterProperties.getInstance();
		} catch (Throwable e) {
			ResourceException re = new EISResourceException(e);
			e.printStackTrace(connectionFactory.getLogWriter());
			throw re;
		}
	}

	/**
	 * Returns the version of this resource adapter.
	 */
	public String getAdapterVersion() {
		return m_adapterProperties.getAdapterVersion();
	}

	/**
	 * Returns the specification version this resource adapter complies to.
	 */
	public String getSpecVersion() {
		return m_adapterProperties.getSpecVersion();
	}

	/**
	 * Returns the name of this resource adapter.
	 */
	public String getAdapterName() {
		return m_adapterProperties.getAdapterName();
	}

	/**
	 * Returns the name of this resource adapter's vendor.
	 */
	public String getAdapterVendorName() {
		return m_adapterProperties.getAdapterVendorName();
	}

	/**
	 * Returns a short description of this resource adapter.
	 */
	public String getAdapterShortDescription() {
		return m_adapterProperties.getAdapterShortDescription();
	}

	/**
	 * Returns the JNDI names of the classes that implement
	 * javax.resource.cci.InteractionSpec. The strings returned should be
	 * suitable for a client to access the InteractionSpec implementation
	 * classes using the JNDI API.
	 */
	public String[] getInteractionSpecsSupported() {
		return m_adapterProperties.getInteractionSpecsSupported();
	}

	/**
	 * Returns whether the connected EIS supports an Interaction with Input and
	 * Output Record.
	 */
	public boolean supportsExecuteWithInputAndOutputRecord() {
		return m_adapterProperties.supportsExecuteWithInputAndOutputRecord();
	}

	/**
	 * Returns whether the connected EIS supports an Interaction with Input
	 * Record only.
	 */
	public boolean supportsExecuteWithInputRecordOnly() {
		return m_adapterProperties.supportsExecuteWithInputRecordOnly();
	}

	/**
	 * Returns whether LocalTransaction demarcation is supported.
	 */
	public boolean supportsLocalTransactionDemarcation() {
		return m_adapterProperties.supportsLocalTransactionDemarcation();
	}
}
