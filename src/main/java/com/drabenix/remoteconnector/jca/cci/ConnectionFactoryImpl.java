package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.remoteconnector.jca.spi.ConnectionRequestInfoImpl;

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

/**
 * Client-facing CCI factory. It never creates connections itself but asks the container's
 * ConnectionManager, so pooling and matching stay under container control. It is Serializable and
 * Referenceable so it can be bound in JNDI.
 */
public class ConnectionFactoryImpl
implements ConnectionFactory, Serializable, Referenceable {

    /**
     * <code>m_managedConnectionFactory</code> stores a reference to
     * the ManagedConnectionFactory that created this factory
     */
    private final ManagedConnectionFactory m_managedConnectionFactory;

      /**
     * <code>m_connectionManager</code> allocates the connections
     */
    private final ConnectionManager m_connectionManager;

    /**
     * <code>m_reference</code> is an object of Reference class
     */
    private Reference m_reference;

    /**
     * Create a ConnectionFactoryImpl object.
     */
    protected ConnectionFactoryImpl(ManagedConnectionFactory mcf,
                                    ConnectionManager cm) {
        m_managedConnectionFactory = mcf;
        m_connectionManager = cm;
    }



    /**
     * Get a connection from the ConnectionFactory.
     * @return a Connection to the underlying EIS.
     * @throws ResourceException Failed to get a Connection
     */
    public final Connection getConnection() throws ResourceException {
        // Null request info means no per-request user, password or database URI is sent, so the
        // managed connection factory decides the credentials.
        return (Connection) m_connectionManager.allocateConnection(m_managedConnectionFactory,null);

    }

    /**
     * Get an <code>ConnectionImpl</code> from the ManagedConnectionFactory.
     * The <code>ConnectionSpec</code> must be a ConnectionSpecImpl.
     *
     * @param connectionSpec Contains the connection properties' information.
     *
     * @return An ConnectionImpl object.
     *
     * @throws ResourceException if fail to get a ConnectionImpl.
     */
    public final Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException {
        // create a connection request info
        final ConnectionSpecImpl connectionSpecImpl = (ConnectionSpecImpl)connectionSpec;
        // The spec must be a ConnectionSpecImpl. Any other ConnectionSpec fails the cast above
        // with ClassCastException, and a null spec fails here with NullPointerException.
        String userName = connectionSpecImpl.getUserName();
        String password = connectionSpecImpl.getPassword();
        String dbURI = connectionSpecImpl.getDefaultDatabaseURI();
        // User, password and database URI go to the container so it can match or create a managed
        // connection for exactly these values. A null URI is passed through unchanged.
        final ConnectionRequestInfo info = new ConnectionRequestInfoImpl(userName, password, dbURI);
        // request a connection
        return (Connection) m_connectionManager.allocateConnection(m_managedConnectionFactory, info);
    }

    /**
     * The <code>getMetaData</code> method retrieves the resource adapter
     * metadata information represented by a <code>ResourceAdapterMetaDataImpl</code>
     * class instance. </P>
     * @return ResourceAdapterMetaData instance representing metadata.
     * @throws ResourceException if Failed to get the ResourceAdapterMetaData instance.
     */
    public final ResourceAdapterMetaData getMetaData() throws ResourceException {
        // A new metadata object is created on every call and bound to this factory's managed
        // connection factory.
        return new ResourceAdapterMetaDataImpl(m_managedConnectionFactory);
    }

    /**
     * The <code>getRecordFactory</code> method retrieves the record factory.
     *
     * @return RecordFactory instance representing record factory.
     * @throws ResourceException if fail to get the RecordFactory instance.
     */
    public final RecordFactory getRecordFactory() throws ResourceException {
        // A new record factory is returned each call. EISRecordFactory holds no fields, so
        // instances are interchangeable.
        return new EISRecordFactory();
    }

    /**
     * Implement from the Referenceable interface.
     * ConnectionFactoryImpl needs to implement Referenceable
     * to ensure naming connectivity.
     *
     * @param reference an object of javax.naming.Reference class.
     */
    public final void setReference(final Reference reference) {
        // Set by the container when it binds the factory. getReference() returns null until then.
        m_reference = reference;
    }

    /**
     * Implement from the Referenceable interface.
     * ConnectionFactoryImpl needs to implement Referenceable
     * to ensure naming connectivity.
     *
     * @return an object of javax.naming.Reference class.
     */
    public final Reference getReference() {
        return m_reference;
    }

    /**
     * Get ManagerConnectionFactory.
     */
    public final ManagedConnectionFactory getManagerConnectionFactory(){
        return m_managedConnectionFactory;
    }

} // END of public class ConnectionFactoryImpl
