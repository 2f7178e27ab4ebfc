/*
 * Checks what a reading Connection's object input stream lets through from a peer: a loopback
 * socket pair carries two Messages, and the one whose payload is a Properties comes through while
 * the one carrying a Point throws InvalidClassException. The writer flushes its stream header
 * before the Connection is made, because an ObjectInputStream's constructor blocks until that
 * header arrives.
 */
package com.drabenix.connector.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;

/** What a reading connection takes from a peer's object stream. */
public class PeerMessagesTest
{
	@Test(timeout = 30000)
	public void aMessageCarryingAClassOutsideTheProtocolIsRefused() throws Exception
	{
		// Port 0 lets the system pick a free port.
		ServerSocket listener = new ServerSocket(0);
		Socket peer = new Socket("localhost", listener.getLocalPort());
		ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
		out.flush();
		Connection reader = new Connection(listener.accept(), (short) 1);
		PeerAddress address = new PeerAddress("localhost", "1", "2");
		out.writeObject(new Message("1", address, address, new Properties()));
		out.writeObject(new Message("2", address, address, new Point(1, 2)));
		out.flush();
		ObjectInputStream in = reader.getObjectInputStream();
		assertEquals("1", ((Message) in.readObject()).getId());
		try
		{
			// The Point payload must make readObject throw InvalidClassException; any other
			// exception fails the test, and so does a normal return.
			in.readObject();
			fail("A Point is no part of the protocol");
		}
		catch (InvalidClassException expected)
		{
		}
		peer.close();
		listener.close();
	}
}
