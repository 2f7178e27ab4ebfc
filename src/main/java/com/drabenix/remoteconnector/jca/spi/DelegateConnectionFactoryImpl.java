/*
 * Package-only subclass that hands the managed connection factory and connection manager straight
 * to ConnectionFactoryImpl, adding no behaviour of its own.
 */
package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.remoteconnector.jca.cci.ConnectionFactoryImpl;

import javax.resource.spi.ConnectionManager;

final class DelegateConnectionFactoryImpl
    extends ConnectionFactoryImpl
{
    DelegateConnectionFactoryImpl(ManagedConnectionFactoryImpl managedConnectionFactory, ConnectionManager connectionManager)
    {
        super(managedConnectionFactory, connectionManager);
    }

}
