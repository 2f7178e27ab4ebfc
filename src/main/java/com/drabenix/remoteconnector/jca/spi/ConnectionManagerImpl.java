package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.PoolRetrieveException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.cci.EISConnection;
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
 * Pools managed connections per remote host:port. Pools are registered in PoolFactory by that key,
 * so every manager built for the same host:port shares one pool.
 */
public class ConnectionManagerImpl
	implements ConnectionManager, java.io.Serializable
{
	//---------------------
	//-- static/debugger --
	//---------------------
	private static final boolean DEBUG = false;
	private static final String CLASS_NAME = ConnectionManagerImpl.class.getName();

	//-- the number of managers built for each pool key; only the last
	//-- one to be finalized closes the shared pool
	private static final Map m_managerCounts = new HashMap();


	//-----------
	//-- data --
	//-----------


	//-- pool keys are the string representation of the host:port
	//-- combination of a remote connector.  When requesting a pool
	//-- instance from PoolFactory, a pool key is the name given to
	//-- that pool
	private final String m_poolKey;


	//-- listens for changes in the status of connections from
	//-- its pool of managed connections
	private final ManagedConnectionEventListener m_connectionEventListener;
	


	//-------------------
	//-- constructors --
	//-------------------
    
    /**
     * <p>The constructor uses the host and port information of the
     * <code>managedConnectionFactory</code> to create or look up the
     * pool of managed connections.</p>
     */
	public ConnectionManagerImpl(ManagedConnectionFactory a_managedConnectionFactory)
		throws PoolException
	{
		//-- get host and port --
		String host = ((ManagedConnectionFactoryImpl)a_managedConnectionFactory).getRemoteHost();
		// Both casts require a ManagedConnectionFactoryImpl; any other factory fails with
		// ClassCastException.
		int port = ((ManagedConnectionFactoryImpl)a_managedConnectionFactory).getRemotePort();

		// Example: host "localhost" and port 9000 give the key "localhost:9000".
		m_poolKey = host + ':' + port;

		//-- count this manager before the pool is looked up, so that a
		//-- pool closed meanwhile by a finalizer is created anew --
		synchronized (m_managerCounts)
		{
			ReferenceCounter managerCount = (ReferenceCounter)m_managerCounts.get(m_poolKey);
			if (managerCount == null)
				m_managerCounts.put(m_poolKey, managerCount = new ReferenceCounter(m_poolKey));
			managerCount.increment();
		}
		
		//-- create the pool for this key, or look up the existing one,
		//-- and give it the managed connection factory --
		ManagedConnectionPool pool = (ManagedConnectionPool)getPool(m_poolKey);
		// Every manager constructed for the same key hands its factory to the same shared pool.
		pool.setFactory(a_managedConnectionFactory);

		//-- create the connection event listener --
		m_connectionEventListener = new ManagedConnectionEventListener();
	} //-- ConnectionManagerImpl(ManagedConnectionFactory) --



	//-------------------
	//-- other methods --
	//-------------------
    
    /**
     * <p>This method is where connection pooling may be supported.
     * The app server will supply specific implementations of the
     * <code>ManagedConnectionFactory</code> interface that contains a
     * pooling implementation.  In this method implementation, we assume
     * that if this method is called, then connection pooling is not
     * supported by the application server, and the implementation of the
     * connection manager must provide this facility.  Furthermore,
     * because a connection-handle is not being enclosed inside a
     * connection factory, the application is responsible for managing
     * the connection-handle.</p>
     *
     * <p>The managed connection is checked out of the pool that is
     * registered under this manager's host:port pool key.</p>
     *
     */
	public final Object allocateConnection(
			ManagedConnectionFactory a_managedConnectionFactory, ConnectionRequestInfo a_connectionRequestInfo)
		throws ResourceException
	{
		//-- this is used in conjunction with the connection pooling
		//-- method from the connection factory.  Since a connection
		//-- handle enclosed inside a connection factory does not
		//-- support the facility, the connection manager must support
		//-- a method of establishing a pool for a particular managed
		//-- connection factory instance
		ManagedConnectionImpl mc = null;
		Pool pool;
		// The pool is looked up on every allocation. If it was closed or removed, the
		// PoolException becomes an EISResourceException.
		try
		{
			//-- retrieve pool from factory --
			pool = PoolFactory.getInstance().retrievePool(m_poolKey);

			//-- get a managed connection from the pool --
			mc = (ManagedConnectionImpl)pool.checkout();

			// Stamped so releaseConnection can find the owning pool from the connection alone.
			mc.setPoolKey(m_poolKey);
		}
		catch (PoolException pE)
		{
			// create a new resource exception and set the embedded
			// exception to the exception we caught from retrieving the
			// pool or calling pool.checkout()
			ResourceException resourceException = new EISResourceException(pE);

			//-- throw the new resource exception
			throw resourceException;
		}

		//-- add a connection event listener as the managed connection need to
		//-- inform the connection manager as to the status of the connection's
		//-- physical connection.
		mc.addConnectionEventListener(m_connectionEventListener);

        //-- when returning from this method, we are handing off a
        //-- connection handle to a calling method.  Closing the
        //-- connection handle releases the managed connection back
        //-- to its pool through the connection event listener.
		Object connHandle;
		try
		{
			connHandle = mc.getConnection(null, a_connectionRequestInfo);
		}
		catch (ResourceException rE)
		{
			//-- no handle was made, e.g. the credentials were refused,
			//-- so the managed connection goes back to its pool --
			mc.removeConnectionEventListener(m_connectionEventListener);
			pool.checkin(mc);
			throw rE;
		}
        // Passing null here means no Subject is supplied; only the request info travels to the
        // managed connection.
        return connHandle;
    } //-- allocateConnection(ManagedConnectionFactory, ConnectionRequestInfo) --


	/**
	 * Called when a handle is closed. It detaches this manager's listener before check-in, so the
	 * pooled connection carries no stale listener into its next checkout. It returns the
	 * connection to its pool, or destroys it when the pool can no longer be found.
	 */
	private void releaseConnection(EISConnection a_connectionHandle)
	{
		//-- the managed connection's pool key is used
		//-- to determine which pool to checkin the connection to
		ManagedConnectionImpl managedConnection = a_connectionHandle.getManagedConnection();

		managedConnection.removeConnectionEventListener(m_connectionEventListener);

		//-- if the pool does not exist, the connection is destroyed
		Pool ownerPool;
		try { ownerPool = PoolFactory.getInstance().retrievePool(managedConnection.getPoolKey()); }
		catch (PoolException pE) { ownerPool = null; }

		try
		{
			//-- try to place the connection in the pool
			if (ownerPool != null)
				ownerPool.checkin(managedConnection);
			else
				managedConnection.destroy();
		}
		catch(Throwable e) //-- any to catch checked and unchecked errors --
		{
			// Errors are printed and swallowed, so closing a handle never fails because of pool
			// trouble.
			e.printStackTrace();
		}
	} //-- releaseConnection(EISConnection a_connectionHandle) --


    public final void close ()
    {
        try
        {
            // Closes the pool shared by every manager with this key, not just this manager's use
            // of it. A missing pool is ignored.
            PoolFactory.getInstance().retrievePool(m_poolKey).close();
        }
        catch (Exception ignore) { }
    } //-- close() --


    /**
     * <p>This method will make sure that managed connections stored in
     * the pool are closed out.</p>
     */
    public void finalize()
    {
        // Runs when the garbage collector finalizes this manager. Only the last manager for this
        // key closes the shared pool, as close() does.
        synchronized (m_managerCounts)
        {
            if (((ReferenceCounter)m_managerCounts.get(m_poolKey)).decrementAssert())
                close();
        }
    } //-- finalize() --


	/**
	 * Tries creation first and treats a failure as "already exists", then looks the pool up. Only
	 * when both fail is a PoolRetrieveException thrown, carrying the creation failure and the key.
	 */
	private final Pool getPool(String a_key)
		throws PoolException
	{
		PoolFactory poolFactory = PoolFactory.getInstance();
		Pool pool = null;

		try
		{
			//-- try to create the pool --
			pool = poolFactory.createPool(a_key, ManagedConnectionPool.class.getName());
		}
		catch (PoolException createException)
		{
			//-- swallow exception --
			try
			{
				//-- issue lookup --
				pool = poolFactory.retrievePool(a_key);
			}
			catch (PoolException retrieveException)
			{
				//-- the pool could neither be created nor retrieved.
				//-- we need to throw a checked exception here, which
				//-- can be caught --
				PoolRetrieveException pre = new PoolRetrieveException(createException);
				pre.setArguments(a_key);
				throw pre;	
			}
		}

		return pool;
	} //-- getPool(String a_key) --


	/**
	 * A non-static inner class so it can reach releaseConnection on its enclosing manager. Only
	 * connectionClosed acts; error events leave the connection checked out.
	 */
	public class ManagedConnectionEventListener
		implements ConnectionEventListener
	{
		/**
		 * Relies on the event carrying the handle as an EISConnection.
		 */
		public void connectionClosed(ConnectionEvent a_event)
		{
			//-- the connection is already closed by means of the client
			//-- programmer closing the connection handle.  therefore,
			//-- the managed connection can be released.
			EISConnection connectionHandle = (EISConnection)a_event.getConnectionHandle();
			 
			//-- the connection has been completely released
			releaseConnection(connectionHandle);
		} //-- connectionClosed(ConnectionEvent a_event) --


        //-- in this implementation, these events have no impact on
        //-- connection-related executions

		public void localTransactionStarted(ConnectionEvent a_event)
		{ /* ignore */ }


		public void localTransactionCommitted(ConnectionEvent a_event)
		{ /* ignore */ }


		public void localTransactionRolledback(ConnectionEvent a_event)
		{ /* ignore */ }


		public void connectionErrorOccurred(ConnectionEvent a_event)
		{ /* ignore */ }

	} //-- end of ManagedConnectionEventListener --

	
} //-- ConnectionManagerImpl --
