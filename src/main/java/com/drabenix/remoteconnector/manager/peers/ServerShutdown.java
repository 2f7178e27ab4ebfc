package com.drabenix.remoteconnector.manager.peers;

import com.drabenix.remoteconnector.ConnectorConstants;

import java.io.ObjectOutputStream;
import java.net.Socket;

// A utility class to shutdown the ServerFacade
public final class ServerShutdown {

    /**
     * Sends a shutdown request to a server on the local host and exits with 0 on success or -1 on
     * any failure; it never returns.
     */
    public static void shutdown(String args[]) {
        try {
            System.out.println("Shutting down the TigerLogic ServerFacade.");
            // What port do we use
            int port = ConnectorConstants.DEFAULT_REMOTE_PORT;
            String host =  "127.0.0.1" ;
            try {
                // The port comes from the first argument; a missing or non-numeric one keeps the
                // default 3408.
                port = Integer.parseInt(args[0]);
            } catch(Exception ie) {   // Catch It To Make Things Continue
                System.out.println("Invalid or unspecified port, using default: "+port);
            }
            // Now Move Along and Try to Fire a Shutdown To Port
            // Opening Client Socket
            Socket client = new Socket(host, port);
            // Creating the output
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            // Okay Send the Shutdown Request At port
            Long shutdownRequest = new Long(0);
            // The request is one serialized Long of value 0.
            out.writeObject(shutdownRequest);
            out.flush();
            // Okay Close the Channels And Try to Exit
            client.close();
            // Terminate the program
            System.exit(0);
        } catch(Exception e) {   // Anything Else Is severe fatal error
            e.printStackTrace();
            System.out.println("Unable to shutdown server " + e.getMessage());
            // Terminate the program
            System.exit(-1);
            // System.Exit will also not return
        }
    }

    public static void main(String args[]) {
        shutdown(args);
    }
}
