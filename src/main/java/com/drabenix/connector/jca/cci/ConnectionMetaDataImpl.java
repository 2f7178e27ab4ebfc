/*
 * Reports the EIS product, version and vendor from the shared AdapterProperties instance, and the
 * user name from the managed connection it was built for. If loading the properties fails, the
 * error is printed to the managed connection's log writer and rethrown wrapped in
 * EISResourceException.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.resources.AdapterProperties;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

public final class ConnectionMetaDataImpl
	implements	ConnectionMetaData {

    private final ManagedConnectionImpl	m_managedConnection;
	private final AdapterProperties		m_metaData;

	ConnectionMetaDataImpl(ManagedConnectionImpl managedConnection) throws ResourceException {
		m_managedConnection = managedConnection;
		try {
			m_metaData = AdapterProperties.getInstance();
		} catch (Throwable e) {
			ResourceException re = new EISResourceException(e);
			e.printStackTrace(managedConnection.getLogWriter());
			throw re;
		}
	}

	public String getEISProductName() throws ResourceException {
		return m_metaData.getEISProductName();
	}

	public String getEISProductVersion() throws ResourceException {
		return m_metaData.getEISProductVersion();
	}

	public String getUserName() throws ResourceException {
        return m_managedConnection.getUser();
	}

	public String getEISVendorName() throws ResourceException {
		return m_metaData.getEISVendorName();
	}
}
