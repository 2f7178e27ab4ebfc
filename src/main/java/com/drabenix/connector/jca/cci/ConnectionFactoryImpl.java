/*
 * Hands out CCI connection handles by passing every request to the container's ConnectionManager,
 * which allocates a connection from the stored ManagedConnectionFactory. The no-argument
 * getConnection sends no request info. The ConnectionSpec variant copies user name, password and
 * default database URI into a ConnectionRequestInfoImpl, so the manager can pick or create a
 * connection for those credentials. Metadata and record factories are built fresh on each call.
 * The JNDI Reference is only stored and returned, for binding this factory in a naming service.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.spi.ConnectionRequestInfoImpl;

import java.io.Serializable;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

public class ConnectionFactoryImpl
	implements	ConnectionFactory,
				Serializable,
				Referenceable {
    
	private final ManagedConnectionFactory	m_managedConnectionFactory;
	private final ConnectionManager		m_connectionManager;
	private Reference						m_reference;

    /**
     * Both collaborators are fixed here and never replaced, so every connection from this factory
     * goes through the same manager and managed connection factory.
     */
    protected ConnectionFactoryImpl(ManagedConnectionFactory mcf, ConnectionManager cm) {
		m_managedConnectionFactory = mcf;
		m_connectionManager = cm;
	}

	public final Connection getConnection() throws ResourceException {
		// A null ConnectionRequestInfo means the caller supplies no credentials or database URI
		// for this request.
		return (Connection) m_connectionManager.allocateConnection(m_managedConnectionFactory, null);
	}

	public final Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException {
		// The spec must be a ConnectionSpecImpl: any other ConnectionSpec fails with
		// ClassCastException, and a null spec fails with NullPointerException on the next line.
		ConnectionSpecImpl connectionSpecImpl = (ConnectionSpecImpl) connectionSpec;
		String userName =  connectionSpecImpl.getUserName();
		String password =  connectionSpecImpl.getPassword();
		String dbURI =	connectionSpecImpl.getDefaultDatabaseURI();
		ConnectionRequestInfo info = new ConnectionRequestInfoImpl(userName, password, dbURI);
		return (Connection) m_connectionManager.allocateConnection(m_managedConnectionFactory, info);
	}

	public final ResourceAdapterMetaData getMetaData() throws ResourceException {
		return new ResourceAdapterMetaDataImpl(m_managedConnectionFactory);
	}

	public final RecordFactory getRecordFactory() throws ResourceException {
		return new EISRecordFactory();
	}

	public final void setReference(Reference reference) {
		m_reference = reference;
	}

	public final Reference getReference() {
		return m_reference;
	}

    public final ManagedConnectionFactory getManagerConnectionFactory() {
        return m_managedConnectionFactory;
    }
}
