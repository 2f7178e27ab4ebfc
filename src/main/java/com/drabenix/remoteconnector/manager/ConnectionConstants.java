package com.drabenix.remoteconnector.manager;

/**
 * This class defines the names of the configuration properties.
 */
public interface ConnectionConstants {

   /**
    * The remote host name.
    */
   String REMOTE_HOST = "remoteHost";


   /**
    * The remote port.
    */
   String REMOTE_PORT = "remotePort";


   /**
    * The port that we listen on for incoming connections.
    */
   String LISTEN_PORT = "port";

   /**
    * The user name.
    */
   String USER_NAME = "user-name";

   /**
    * The host name for embedded database connections.
    */
   String EMBEDDED_HOST = "*local*";

   /**
    * The user's password.
    */
   String USER_PASSWORD = "user-password";

   /**
     * The user's database.
    */
   String DATABASE_NAME = "database-name";
}
