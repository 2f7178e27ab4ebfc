package com.drabenix.connector.manager.peers;

import com.drabenix.connector.ConnectorConstants;

import java.io.ObjectOutputStream;
import java.net.Socket;

public final class ServerShutdown {

	public static void shutdown(String[] args) {
		try {

			System.out.println("Shutting down the TigerLogic ServerFacade.");

			int port = ConnectorConstants.DEFAULT_REMOTE_PORT;
			String host = "127.0.0.1";

			try {
				port = Integer.parseInt(args[0]);
			} catch (Exception ex) {
				System.out.println(
					"Invalid or unspecified port, using default: " + port);
			}

			Socket socket = new Socket(host, port);
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			// a Long of 0 is the shutdown command
			oos.writeObject(new Long(0L));
			oos.flush();
			socket.close();

			// Exit status is 0 once the value is sent, and -1 on any failure, such as a refused
			// connection.
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Unable to shutdown server "+ex.getMessage());
			System.exit(-1);
		}
	}

    public static void main(String[] args) {
        shutdown(args);
    }
}
