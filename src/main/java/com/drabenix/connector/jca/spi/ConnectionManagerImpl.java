package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.error.PoolException;
import com.drabenix.error.pool.PoolRetrieveException;
import com.drabenix.util.ReferenceCounter;
import com.drabenix.util.npool.Pool;
import com.drabenix.util.npool.PoolFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection manager that hands out managed connections from a pool keyed by remote host and port.
 */
public class ConnectionManagerImpl implements ConnectionManager, Serializable {
	/** The string identifying this class (for logging purposes) */
	private static final String CLASS_NAME = ConnectionManagerImpl.class.getName();
	private static final boolean DEBUG = false;
	/** The number of managers built for each pool key; only the last one finalized closes the shared pool */
	private static final Map m_managerCounts = new HashMap();
	private final String m_poolKey;
	private final ManagedConnectionEventListener m_connectionEventListener;

	/**
	 * The factory must be a ManagedConnectionFactoryImpl or this cast throws ClassCastException.
	 * The pool key is "host:port", e.g. host "db1" with port 5000 gives "db1:5000".
	 */
	public ConnectionManagerImpl(ManagedConnectionFactory mcf) throws PoolException {
		String host = ((ManagedConnectionFactoryImpl)mcf).getRemoteHost();
		int port = ((ManagedConnectionFactoryImpl)mcf).getRemotePort();
		/** Construct the pool key */
		m_poolKey = new StringBuffer().append(host).append(':').append(port).toString();
		// Counted before the pool is looked up, so that a pool closed meanwhile by a finalizer is made anew
		synchronized (m_managerCounts) {
			ReferenceCounter managerCount = (ReferenceCounter)m_managerCounts.get(m_poolKey);
			if (managerCount == null)
				m_managerCounts.put(m_poolKey, managerCount = new ReferenceCounter(m_poolKey));
			managerCount.increment();
		} // end synchronized
		// Managers with the same host and port share one pool, and the most recently constructed
		// manager's factory is the one set on it.
		ManagedConnectionPool pool = (ManagedConnectionPool)getPool(m_poolKey);
		pool.setFactory(mcf);
		m_connectionEventListener = new ManagedConnectionEventListener();
	}

	public final Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info) throws ResourceException {
		ManagedConnectionImpl mc = null;
		Pool pool;
		try {
			pool = PoolFactory.getInstance().retrievePool(m_poolKey);
			mc = (ManagedConnectionImpl)pool.checkout();
			// The key is stored on the connection so releaseConnection can find the owning pool
			// from the connection alone.
			mc.setPoolKey(m_poolKey);
		} catch (PoolException pe) {
			throw new EISResourceException(pe);
		} // end catch
		// Register the connection listener with this connection
		mc.addConnectionEventListener(m_connectionEventListener);
		// Call getConnection on the connection, without a subject
		try {
			return mc.getConnection(null, info);
		} catch (ResourceException re) {
			// No handle was made, e.g. the credentials were refused, so the connection goes back to its pool
			mc.removeConnectionEventListener(m_connectionEventListener);
			pool.checkin(mc);
			throw re;
		} // end catch
	} // end allocateConnection

	/**
	 * This is our callback which returns a connection to the pool
	 */
	private void releaseConnection(EISConnection connectionHandle) {
		// Called from connectionClosed. The listener is detached before check-in so this manager
		// receives no events from the connection once it is back in the pool.
		ManagedConnectionImpl managedConnection = connectionHandle.getManagedConnection();
		// Remove this listener as it will no longer listen to events from this connection
		managedConnection.removeConnectionEventListener(m_connectionEventListener);
		// Get the pool for this connection
		Pool ownerPool;
		try {
			ownerPool = PoolFactory.getInstance().retrievePool(managedConnection.getPoolKey());
		} catch (PoolException pe) {
			// If the owning pool cannot be retrieved, the connection is destroyed below instead of
			// being checked in.
			ownerPool = null;
		} // end catch
		// Throwable is absorbed so a failed release never propagates back into the event dispatch
		// of the connection being closed.
		try {
			if (ownerPool != null) {
				ownerPool.checkin(managedConnection);
			} else {
				managedConnection.destroy();
			} // end if
		} catch (Throwable e) {
			// Absorb any exceptions thrown from the checkin
			e.printStackTrace();
		} // end catch
	} // end releaseConnection

	public final void close() {
		try {
			// This closes the shared pool for the key, which affects every manager using the same
			// host and port. Failures are ignored.
			PoolFactory.getInstance().retrievePool(m_poolKey).close();
		} catch (Exception e) {
		} // end try
	} // end close

	public void finalize() {
		// Only the last manager for this host and port closes the shared pool.
		synchronized (m_managerCounts) {
			if (((ReferenceCounter)m_managerCounts.get(m_poolKey)).decrementAssert())
				close();
		} // end synchronized
	} // end finalize

	private final Pool getPool(String poolKey) throws PoolException {
		PoolFactory poolFactory = PoolFactory.getInstance();
		Pool pool = null;
		try {
			// Creation fails when a pool already exists for the key, so retrieval is the fallback.
			// If both fail, the reported cause is the creation failure.
			pool = poolFactory.createPool(poolKey, ManagedConnectionPool.class.getName());
		} catch (PoolException createException) {
			try {
				pool = poolFactory.retrievePool(poolKey);
			} catch (PoolException retrieveException) {
				// The pool was neither created, nor retrieved
				PoolRetrieveException pre = new PoolRetrieveException(createException);
				pre.setArguments(poolKey);
				throw pre;
			} // end try
		} // end try
		return pool;
	} // end getPool

	/**
	 * Only a close event has an effect: it returns the connection to its pool. All other events
	 * are ignored.
	 */
	public class ManagedConnectionEventListener implements ConnectionEventListener {
		public void connectionClosed(ConnectionEvent event) {
			// Connection handles delivered to this listener must be EISConnection instances.
			EISConnection connection = (EISConnection)event.getConnectionHandle();
			releaseConnection(connection);
		} // end connectionClosed

		public void localTransactionStarted(ConnectionEvent event) {
		}
		public void localTransactionCommitted(ConnectionEvent event) {
		}
		public void localTransactionRolledback(ConnectionEvent event) {
		}
		public void connectionErrorOccurred(ConnectionEvent event) {
		}
	} // end ManagedConnectionEventListener
} // end ConnectionManagerImpl
