package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.cci.ConnectionImpl;
import com.drabenix.util.AuthenticationObject;

/**
 * This is a wrapper around the standard connection.
 *
 */
final class DelegateConnectionImpl extends ConnectionImpl {
	/** Package-private constructor */
	DelegateConnectionImpl(ManagedConnectionImpl managedConnection) {
		// All behaviour comes from ConnectionImpl. The package-private constructors limit creation
		// to this package.
		super(managedConnection);
	} // end DelegateConnectionImpl

	/** Package-private constructor */
	DelegateConnectionImpl(ManagedConnectionImpl managedConnection, AuthenticationObject authenticationObject) {
		super(managedConnection, authenticationObject);
	} // end DelegateConnectionImpl
} // end DelegateConnectionImpl
