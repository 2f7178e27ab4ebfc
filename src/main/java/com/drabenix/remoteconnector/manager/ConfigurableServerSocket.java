package com.drabenix.remoteconnector.manager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * This class is a facade around a ServerSocket instance. This class exists so
 * that additional behavior surrounding a java.net.ServerSocket may be
 * added/removed in this class, instead of needing to modify all consumers.
 */
public final class ConfigurableServerSocket {

   /**
    * The internal ServerSocket instance this is a facade around.
    */
   private ServerSocket m_serverSocket;


   /**
    * Construct a ConfigurableServerSocket instance.
    *
    * @param configuration a Properties instance of connection configuration
    *        parameters.
    *
    * @throws IOException if an I/O error occurs when creating the server
    *         socket.
    */
   public ConfigurableServerSocket(Properties configuration) throws IOException {
      configure(configuration);
   }


   //------------------------ Public Instance Methods -------------------------


   /**
    * Configure this ConfigurableServerSocket instance with a Properties
    * instance of configuration data (see
    * com.drabenix.remoteconnector.manager.ConnectionConstants).
    *
    * @param configuration a Properties instance of connection configuration
    *        parameters.
    * @throws IOException if configuration fails due to an I/O error.
    */
   public final void configure(Properties configuration) throws IOException {
      int port = -1;
      
      port = Integer.parseInt(configuration.getProperty(ConnectionConstants.LISTEN_PORT));

      // Initialize the server socket on the given port.
      m_serverSocket = new ServerSocket(port);
   }


   /**
    * Get the internal ServerSocket instance this ConfigurableServerSocket
    * delegates to.
    *
    * @return the internal ServerSocket instance this ConfigurableServerSocket
    *         delegates to.
    */
   public final ServerSocket getImpl() {
      return m_serverSocket;
   }

}
