package com.drabenix.server;

/**
 * Implemented to start and shut down an application server.
 */
public interface SystemStartup {
    // the method to start the application server
    public void startServer();
    // the method to shutdown the application server
    public void shutdownServer();

    // Indicates if the Application Server has been started 
    public boolean hasServerBeenStarted();
}
