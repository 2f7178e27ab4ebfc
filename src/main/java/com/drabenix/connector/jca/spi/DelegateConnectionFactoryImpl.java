package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.cci.ConnectionFactoryImpl;

import javax.resource.spi.ConnectionManager;

/**
 * This is a wrapper around the standard connection factory.
 *
 */
final class DelegateConnectionFactoryImpl extends ConnectionFactoryImpl {
	/**
	 * Package-private constructor.
	 */
	DelegateConnectionFactoryImpl(ManagedConnectionFactoryImpl managedConnectionFactory, ConnectionManager connectionManager) {
		// Adds nothing to the superclass. The package-private constructor limits creation to this
		// package.
		super(managedConnectionFactory, connectionManager);
	} // end DelegateConnectionFactoryImpl
} // end DelegateConnectionFactoryImpl
