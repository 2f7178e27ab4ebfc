/*
 * Gives a client one entry point for sending work to a remote or local peer through a shared
 * ConnectionManager. connect derives a host:port key and shares one connection per key, counted by
 * a static map of ReferenceCounter entries; close releases that reference. execute wraps a data
 * map into a WorkUnit and Message, attaches any input payload, and sends it in the chosen mode.
 * authenticate and shutdown also go through the manager, and processMessage marks the facade shut
 * down on shutdown messages. connect or connectLocal must run before execute or authenticate,
 * since both need m_targetPeerAddress.
 */
package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.remoteconnector.ConnectorConstants;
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

/**
 *
 *  This is a facade for the ConnectionManager used in the context of a remote client.
 *  It provides:
 *  <ul>
 *      <li> A single, unified interface supporting local and remote requests.
 *      <li> Dispatching for WorkUnit and Message object creation.
 *  </ul>
 *
 */
public final class ManagerFacade implements MessageHandler{


  /**
   *  Shutdown modes...
   */
  public final static short NORMAL_SHUTDOWN  = 0;
  public static final short FAST_SHUTDOWN    = 1;

  /**
   * Modes for requests to a remote server
   */
  public static final short MODE_SYNCHRONOUS = 0;
  public static final short MODE_BOUND = 2;
  public static final short MODE_ASYNCHRONOUS = 1;

  /**
   * Mode used by execute(Map); it is set when createManagerKey runs.
   */
  private short m_mode;


  /**
   *  ...counts references to this class
   */
  private static int referenceCounter = 0;

  /**
   *  The workunitID 
   */
  private static long workunitID;

  /**
   * Static, so every facade uses the first ConnectionManager created.
   */
  private static ConnectionManager m_connectionManager;

  
  /**
   *  the lone PeerAddress for the remote system
   */
  private PeerAddress m_targetPeerAddress;

  
  private boolean m_shutdown;

  /**
   * Maps each host:port key to a ReferenceCounter that holds the first facade connected under that
   * key.
   */
  private static final Map m_managerCounts      = new HashMap();
  private String           m_managerKey;
  protected PrintWriter    m_logWriter;

  public final void connect(Properties properties, PrintWriter logWriter) throws Exception {
    if (m_managerKey == null)
      m_managerKey = createManagerKey(properties, logWriter);
    synchronized (m_managerCounts) {
      ReferenceCounter reference = (ReferenceCounter) m_managerCounts.get(m_managerKey);
      if (reference == null) {
        // Only the first facade for a key opens the remote connection; later facades copy the peer
        // address from that first one.
        connectRemote(properties);
        reference = new ReferenceCounter(this);
        m_managerCounts.put(m_managerKey, reference);
      } else
        referenceCounter = referenceCounter+1;
      if (m_targetPeerAddress == null)
        m_targetPeerAddress = ((ManagerFacade) reference.getObject()).m_targetPeerAddress;
      reference.increment();
    }
    m_logWriter = logWriter;
  }

  public final void close() throws Exception {
    if(m_managerKey == null){
      if(m_logWriter != null)
          new Exception("ManagerFacade::close(): Called when never connected or already closed.").printStackTrace(m_logWriter);
      return;
    }
    synchronized (m_managerCounts) {
      ReferenceCounter reference = (ReferenceCounter) m_managerCounts.get(m_managerKey);
      // The entry is dropped only when the last reference goes, and only then is this facade's key
      // and address cleared.
      if (reference.decrementAssert()) {
        m_managerCounts.remove(m_managerKey);
        m_managerKey           = null;
        m_targetPeerAddress    = null;
      }
    }
  }

  public final InputStream execute(Map data) throws Exception {
    return execute(m_mode,data);
  }

  public final InputStream execute(short mode, Map data) throws AccessDeniedException, Exception {
    if (m_shutdown) {
      throw new AccessDeniedException("The connection has been shutdown.");
    }

    WorkUnit workUnit = createWorkUnit(data);
    if(m_targetPeerAddress.getListenPort().startsWith("-")) {
    }

    // Each request gets a fresh WorkUnit; any payload under "data" is attached before the request
    // is sent.
    Message message = m_connectionManager.createMessage(m_targetPeerAddress, workUnit);
    bindMessage(data, message);

    InputStream inputStream = m_connectionManager.request(mode, message);
    return new MessageInputStream(inputStream);
  }

  public final void shutdown(String sessionID, short level) throws Exception {
    if (m_shutdown) {
      throw new AccessDeniedException("The connection has been shutdown.");
    }
    
    // only shut down when the last reference goes away
    if (--referenceCounter > 0)
      return;
    referenceCounter = 0;
    m_connectionManager.shutdown();
    m_shutdown = true;
    return;
  }

  public final Object authenticate(Object authenticationObject) throws Exception {
    if (m_shutdown) {
      throw new AccessDeniedException("The connection has been shutdown.");
    }
    Message message = m_connectionManager.createMessage(m_targetPeerAddress, (Serializable) authenticationObject);
    byte[] replyObjectByte = m_connectionManager.requestAuthentication(message);
    // The reply arrives as serialized bytes, and a deserialized Exception is rethrown rather than
    // returned.
    Object response = SerializationHelper.deserializeFromByteArray(replyObjectByte);
    if (response instanceof Exception)
      throw (Exception) response;
    else
      return response;
  }

  public final void processMessage(Message message) {
    // Either shutdown operation flags the facade, so later execute, authenticate and shutdown
    // calls throw AccessDeniedException.
    if (Message.OPERATION_CLIENT_SHUTDOWN == message.getOperation() || Message.OPERATION_SERVER_SHUTDOWN == message.getOperation()) {
      m_shutdown = true;
    }
  }

  public final String getRequestID() {
    // not needed
    return null;
  }

  /**
   *
   *  Simple helper function creates the WorkUnit for use in a request.
   */
  private final WorkUnit createWorkUnit(Map data) {
    String workunitID;
    synchronized (ManagerFacade.class) {
      // Guarded by the class lock because the counter is static. With key "host:9000" and counter
      // 6 this yields "host:9000@" plus the current millis plus ".7".
      workunitID = m_managerKey + '@' + System.currentTimeMillis() + '.' + (++ManagerFacade.workunitID);
    }
    String requestID = (String) data.get("request-id");
    // A caller-supplied request-id is kept; otherwise the caller's map is changed to hold the
    // generated id.
    if (requestID == null)
      data.put("request-id", workunitID);
    return WorkUnitFactory.create(workunitID, data);
  }

  /**
   * Examine data map element and bind to message as input stream
   *
   * @param data
   * @param message
   * @throws InvalidOperationException
   * @throws IOException
   */
  private final void bindMessage(Map data, Message message)
      throws InvalidOperationException, IOException {
    Object xdata = data.get("data");
    // Accepts an InputStream, a File, or the first element of an InputStream array, tried in that
    // order. Any other type raises InvalidOperationException naming the type found.
    if (xdata != null) {
      try {
        message.setSourceInputStream((InputStream) xdata);
      } catch (ClassCastException e1) { // data is not an InputStream
        try {
          message.setSourceInputFile((File) xdata);
        } catch (ClassCastException e2) { // data is not a File
          try {
            InputStream is = ((InputStream[]) xdata)[0];
            message.setSourceInputStream(is);
          } catch (ClassCastException e3) {
            // data has an unsupported type
            throw new InvalidOperationException("Expected " + "java.io.File"
                + " or " + "java.io.InputStream" + ", but found "
                + xdata.getClass().getName());
          }
        }
      }
    }
  }

  private int getPropertyAsInteger(String name, Properties properties, int defaultValue) {

    // Get the property value
    String valueString = properties.getProperty(name);

    int value;
    try {
      // A missing property (null) or a non-numeric value falls back to the default, and
      // surrounding blanks are trimmed, so " 8080 " gives 8080.
      value = Integer.parseInt(valueString.trim());
    } catch (Exception e) {
      value = defaultValue;
    }
    return value;
  }

  private final void connectRemote(Properties properties) throws Exception {

    int listenPort;
    int remotePort;

    listenPort = ConnectionManager.NO_CLIENT_LISTEN_PORT;
    remotePort = getPropertyAsInteger("remotePort", properties, ConnectorConstants.DEFAULT_REMOTE_PORT);

    // Get remote host
    String remoteHost = properties.getProperty("remoteHost", "127.0.0.1");
    remoteHost = IPMapper.mapHostName(remoteHost);

    if (m_connectionManager == null)
      m_connectionManager = ConnectionManager.getConnectionManager(listenPort, remotePort, remoteHost);

    String remotePortStr = Integer.toString(remotePort);
    String listenPortStr = ConnectionManager.getLastBoundListenPort();
    // Same host:port key format that createManagerKey returns.
    m_managerKey = remoteHost + ':' + remotePort;
    m_targetPeerAddress = new PeerAddress(remoteHost, remotePortStr, listenPortStr);

    // Registers this facade so shutdown messages reach processMessage.
    m_connectionManager.setMessageHandler(this);

    referenceCounter = referenceCounter+1;
  }

  public final void connectLocal() {
    try{
      // Starts the in-process server through reflection if it is not already running. Any failure
      // is printed and the local connection continues.
      SystemStartup starter = (SystemStartup)Class.forName("com.drabenix.bootstrap.Bootstrap").newInstance();
      if(!starter.hasServerBeenStarted()){
        starter.startServer();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    m_connectionManager = ConnectionManager.getConnectionManager();
    // Messages aimed at LOCAL_PEER_ADDRESS are treated as local by ManagedOutputStream.
    m_targetPeerAddress = ConnectionManager.LOCAL_PEER_ADDRESS;
    referenceCounter = referenceCounter+1;
}

  public String createManagerKey(Properties properties, PrintWriter logWriter) throws IOException {
    int listenPort;
    int remotePort;

    listenPort = ConnectionManager.NO_CLIENT_LISTEN_PORT;
    remotePort = getPropertyAsInteger("remotePort", properties, ConnectorConstants.DEFAULT_REMOTE_PORT);

    String remote = properties.getProperty("remoteHost", "localhost");
    String remoteHost;
    // The "*local*" marker is kept as is instead of being mapped.
    if (remote.equals("*local*")) {
      remoteHost = remote;
    } else {
      remoteHost = IPMapper.mapHostName(remote);
    }

    if (m_connectionManager == null) {
      // listenPort was just set to NO_CLIENT_LISTEN_PORT, so this branch is taken and the mode
      // becomes bound.
      if (listenPort == ConnectionManager.NO_CLIENT_LISTEN_PORT) {
        // The port setting is written back into the caller's properties.
        properties.setProperty("port", String.valueOf(ConnectionManager.NO_CLIENT_LISTEN_PORT));
        m_connectionManager = ConnectionManager.getConnectionManager(remotePort, remoteHost, logWriter);
        m_mode = MODE_BOUND;
      }
      else {
        m_connectionManager = ConnectionManager.getConnectionManager(listenPort, remotePort, remoteHost, logWriter);
        m_mode = MODE_SYNCHRONOUS;
      }
    }
    else {
      if (listenPort == ConnectionManager.NO_CLIENT_LISTEN_PORT)
        m_mode = MODE_BOUND;
      else
        m_mode = MODE_SYNCHRONOUS;
      // An existing manager is reconfigured with the mapped host rather than replaced.
      properties.setProperty("remoteHost", remoteHost);
      m_connectionManager.configureClient(properties);
    }
    return remoteHost + ':' + remotePort;
  }
}
