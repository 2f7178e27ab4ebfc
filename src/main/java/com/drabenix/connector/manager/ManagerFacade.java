/*
 * Gives clients one connection facade to a remote or in-process peer: connect derives a host:port
 * key, sets up the shared ConnectionManager and picks a mode, then registers the key in a
 * reference-counted map so later facades with the same key reuse the first one's target peer.
 * execute turns a request map into a work unit and message, attaches the caller's payload and
 * returns the peer's reply stream wrapped in a MessageInputStream. The connection manager, the
 * work-unit counter and a global connect count are static and so are shared by every instance.
 * connect or connectLocal must run before execute or authenticate, and shutdown tears down the
 * shared manager only once that global count drops to zero or below.
 */
package com.drabenix.connector.manager;

import com.drabenix.connector.ConnectorConstants;
import com.drabenix.server.SystemStartup;
import com.drabenix.util.ReferenceCounter;
import com.drabenix.util.exception.AccessDeniedException;
import com.drabenix.util.exception.InvalidOperationException;
import com.drabenix.util.io.MessageInputStream;
import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.workunit.WorkUnit;
import com.drabenix.util.workunit.WorkUnitFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ManagerFacade implements MessageHandler
{
	public static final short NORMAL_SHUTDOWN = 0;
	public static final short FAST_SHUTDOWN = 1;

	/**
	 * The mode given to execute is passed to ConnectionManager.request; MODE_BOUND is also the
	 * value ManagedOutputStream compares Message.getMode() against.
	 */
	public static final short MODE_SYNCHRONOUS = 0;
	public static final short MODE_BOUND = 2;
	public static final short MODE_ASYNCHRONOUS = 1;

	/**
	 * Counts connect and connectLocal calls across all instances regardless of key; shutdown
	 * decrements it, separately from the per-key counters in m_managerCounts.
	 */
	private static int referenceCounter = 0;
	private short m_mode;


	private static long workunitID = 0;
	private static ConnectionManager m_connectionManager;
	private PeerAddress m_targetPeerAddress;
	private boolean m_shutdown;
	protected PrintWriter m_logWriter;
	
	/**
	 * Maps each manager key to a ReferenceCounter holding the first facade that connected with
	 * that key; access is guarded by synchronizing on the map itself.
	 */
	private static final Map m_managerCounts = new HashMap();
	private String m_managerKey;

	public final void connect(Properties properties, PrintWriter logWriter)
		throws Exception
	{
		// A key that is already set is kept, so calling connect again on the same instance skips
		// createManagerKey and its mode selection.
		if(m_managerKey == null)
			m_managerKey = createManagerKey(properties, logWriter);
		synchronized(m_managerCounts)
		{
			ReferenceCounter rc = (ReferenceCounter)m_managerCounts.get(this.m_managerKey);
			// Only the first facade for a key calls connectRemote; later ones borrow that facade's
			// target address.
			if(rc == null)
			{
				connectRemote(properties);
				rc = new ReferenceCounter(this);
				m_managerCounts.put(this.m_managerKey, rc);
			}
			else
			{
				referenceCounter++;
				if(m_targetPeerAddress == null)
					m_targetPeerAddress = ((ManagerFacade) rc.getObject()).m_targetPeerAddress;
			}
			rc.increment();
		}
		m_logWriter = logWriter;
	}

	public final void close() throws Exception
	{
		if(m_managerKey == null)
		{
			if(m_logWriter != null)
				new Exception("ManagerFacade::close(): Called when never connected or already closed.").printStackTrace(m_logWriter);
			return;
		}
		synchronized(m_managerCounts)
		{
			ReferenceCounter rc = (ReferenceCounter)m_managerCounts.get(this.m_managerKey);
			// The entry and this instance's key are dropped only when decrementAssert reports
			// true; otherwise other facades sharing the key keep using the entry.
			if(rc.decrementAssert())
			{
				m_managerCounts.remove(this.m_managerKey);
				m_managerKey = null;
				m_targetPeerAddress = null;
			}
		}
	}

    public final InputStream execute(Map data) throws Exception
    {
        return execute(m_mode, data);
    }

	public final InputStream execute(short mode, Map data) throws AccessDeniedException, Exception
	{
		if (m_shutdown)
			throw new AccessDeniedException("The connection has been shutdown.");

		WorkUnit workUnit = createWorkUnit(data);
		if(m_targetPeerAddress.getListenPort().startsWith("-"))
		{
			//local
		}
		Message message = m_connectionManager.createMessage(m_targetPeerAddress, workUnit);

		bindMessage(data, message);
		InputStream inputStream = m_connectionManager.request(mode, message);
		return new MessageInputStream(inputStream);
	}

	public final void shutdown(String sessionID, short level) throws Exception
	{
		if (m_shutdown)
			throw new AccessDeniedException("The connection has been shutdown.");

		// Example: two facades connect with one key, raising the count to 2; the first shutdown
		// leaves 1 and returns, and the second reaches 0 and shuts down the shared connection
		// manager.
		referenceCounter--;
		if (referenceCounter > 0)
			return;
		referenceCounter = 0;

		// Graceful shutdown
		m_connectionManager.shutdown();

		m_shutdown = true;
	}

	public final Object authenticate(Object authenticationObject) throws Exception
	{
		if (m_shutdown)
			throw new AccessDeniedException("The connection has been shutdown.");
		Message message = m_connectionManager.createMessage(
								m_targetPeerAddress,
								(Serializable)authenticationObject);

		// The message is blocked and the connection is requested.  A connection is
		// returned which is unwrapped and the value is returned to the caller when
		// received.
		byte[] response = m_connectionManager.requestAuthentication(message);

		// The peer's reply is a serialized object; an Exception sent back is rethrown here instead
		// of being returned.
		Object ref = SerializationHelper.deserializeFromByteArray(response);
		if (ref instanceof Exception)
			throw (Exception)ref;
		return ref;
	}

	public final String getRequestID()
	{
		return null;
	}

	/**
	 * connectRemote registers this facade as the connection manager's message handler, so a client
	 * or server shutdown operation blocks later execute, shutdown and authenticate calls on it.
	 */
	public final void processMessage(Message message)
	{
		// shutdown request and shutdown response operations
		if (Message.OPERATION_CLIENT_SHUTDOWN == message.getOperation() ||
				Message.OPERATION_SERVER_SHUTDOWN == message.getOperation())
			m_shutdown = true;
	}

	private final WorkUnit createWorkUnit(Map data)
	{
		String workUnitID;
		synchronized (ManagerFacade.class)
		{
			workUnitID = m_managerKey + "@" + System.currentTimeMillis() + "." + (++workunitID);
		}

		String requestID = (String) data.get("request-id");
		// The caller's map is modified: without a "request-id" entry, the work unit ID is stored
		// as the request ID.
		if(requestID == null)
			data.put("request-id", workUnitID);

		return WorkUnitFactory.create(workUnitID, data);
	}

	private final void bindMessage(Map data, Message message)
		throws InvalidOperationException, IOException
	{
		// The payload type is found by trying casts in turn: InputStream, then File, then an
		// InputStream array of which only element 0 is attached; anything else raises
		// InvalidOperationException naming the class.
		Object xdata = data.get("data");

		if (xdata == null)
		{
			// Nothing to attach
		}
		else
		{
			// Attempt 1, assume reference is InputStream
			try
			{
				message.setSourceInputStream( (InputStream)xdata );
			}
			catch(ClassCastException e1)
			{
				// Attempt 2, assume reference is File
				try
				{
					message.setSourceInputFile( (File)xdata );
				}
				catch(ClassCastException e2)
				{
					// Attempt 3, assume reference is array of InputStreams
					try
					{
						// Here we just bind with the first InputStream for now
						InputStream is = ((InputStream[])xdata)[0];
						message.setSourceInputStream( is );
					}
					catch(ClassCastException e3)
					{
						throw new InvalidOperationException("Expected java.io.File or java.io.InputStream, but found "+
									xdata.getClass().getName() );
					}
				}
			}
		}
	}
	
    private int getPropertyAsInteger(
    				String propertyName,
    				Properties properties,
    				int defaultValue)
    {
		int value;
		String valueString = properties.getProperty(propertyName);
		try
		{
			// A missing property gives null, whose trim() throws and, like unparsable text, yields
			// the default; " 9000 " parses to 9000, while "abc" falls back.
			value = Integer.parseInt(valueString.trim());
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		return value;
}

    private final void connectRemote(Properties properties) throws Exception
	{
		int listenPort = ConnectionManager.NO_CLIENT_LISTEN_PORT;
			int remotePort = getPropertyAsInteger("remotePort", properties, ConnectorConstants.DEFAULT_REMOTE_PORT);

        String remoteHost = IPMapper.mapHostName(properties.getProperty("remoteHost","127.0.0.1"));

		// A manager is created only if none exists yet; otherwise the existing static one is
		// reused and the ports computed here are not applied to it.
		if(m_connectionManager == null)
			m_connectionManager = ConnectionManager.getConnectionManager(listenPort, remotePort, remoteHost);

		String localRemotePort = Integer.toString(remotePort);
		String localListenPort = ConnectionManager.getLastBoundListenPort();

		// Overwrites the key set by createManagerKey with this method's own host lookup, whose
		// default host differs from the "localhost" default used there.
		m_managerKey = remoteHost + ":" + remotePort;
		m_targetPeerAddress = new PeerAddress(remoteHost, localRemotePort, localListenPort);
		m_connectionManager.setMessageHandler(this);
		referenceCounter++;
	}


	public final void connectLocal()
	{
		try
		{
			// Starts the in-process server through reflection when it isn't running; any failure
			// is only printed, and the facade still targets LOCAL_PEER_ADDRESS afterwards.
			SystemStartup starter = (SystemStartup)Class.forName("com.drabenix.bootstrap.Bootstrap").newInstance();
			if(!starter.hasServerBeenStarted()) {
				starter.startServer();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		m_connectionManager = ConnectionManager.getConnectionManager();
		m_targetPeerAddress = ConnectionManager.LOCAL_PEER_ADDRESS;
		referenceCounter++;
	}
	
	public String createManagerKey(Properties properties, PrintWriter logWriter) throws IOException
	{
		int listenPort = ConnectionManager.NO_CLIENT_LISTEN_PORT;
		int remotePort = getPropertyAsInteger("remotePort", properties, ConnectorConstants.DEFAULT_REMOTE_PORT);

		String remote = properties.getProperty("remoteHost","localhost");
		String remoteHost;
		// "*local*" is kept verbatim instead of going through IPMapper, so it forms its own key.
		if(remote.equals("*local*"))
			remoteHost = remote;
		else
			remoteHost = IPMapper.mapHostName(remote);

		// The mode depends only on whether ConnectionManager.NO_CLIENT_LISTEN_PORT is -1: bound
		// mode writes that value into the caller's "port" property and uses the overload without a
		// listen port, while synchronous mode passes the listen port.
		if(m_connectionManager == null)
		{
			// this will reset the client listenport if it was not set
            if(ConnectionManager.NO_CLIENT_LISTEN_PORT == -1)
            {
                // use NO_CLIENT_LISTEN_PORT to set listenport to the sentinel
                properties.setProperty("port",
                            String.valueOf(ConnectionManager.NO_CLIENT_LISTEN_PORT));

			    // Bound Mode
			    m_connectionManager = ConnectionManager.getConnectionManager(
						remotePort,
	                    remoteHost,
						logWriter);
                m_mode = ManagerFacade.MODE_BOUND;
            }
            else // Asynchronous / Synchronous
            {
                // Setup reply connectionManager
				m_connectionManager = ConnectionManager.getConnectionManager(
								ConnectionManager.NO_CLIENT_LISTEN_PORT, remotePort, remoteHost, logWriter);
				m_mode = ManagerFacade.MODE_SYNCHRONOUS;
			}
		}
		else
		{
            if(ConnectionManager.NO_CLIENT_LISTEN_PORT == -1)
            {
                m_mode = ManagerFacade.MODE_BOUND;
            }
            else // Asynchronous / Synchronous
            {
				m_mode = ManagerFacade.MODE_SYNCHRONOUS;
			}
			// With a manager already in place, the mapped host is written back into the caller's
			// properties before configureClient reconfigures it.
			properties.setProperty("remoteHost", remoteHost);
			m_connectionManager.configureClient(properties);
		}
		// Example: remoteHost "*local*" with remotePort 7000 yields the key "*local*:7000".
		return remoteHost + ":" + remotePort;
	} 
}
