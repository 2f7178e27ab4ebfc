/*
 * Package-only subclass of ConnectionImpl whose two constructors pass the managed connection, and
 * optionally an authentication object, straight to the superclass, adding nothing.
 */
package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.remoteconnector.jca.cci.ConnectionImpl;
import com.drabenix.util.AuthenticationObject;

final class DelegateConnectionImpl
    extends ConnectionImpl
{
    DelegateConnectionImpl(ManagedConnectionImpl managedConnection)
    {
        super(managedConnection);
    }

    DelegateConnectionImpl(ManagedConnectionImpl managedConnection, AuthenticationObject auth)
    {
        super(managedConnection, auth);
    }

}
