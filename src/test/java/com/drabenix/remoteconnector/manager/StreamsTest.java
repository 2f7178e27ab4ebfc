/*
 * Tests the virtual streams and the time-out monitor without a network: the streams read from byte
 * arrays, and the one ConnectionPeer is built with port -1 and only init called. Class setup binds
 * an empty list under ConnectionManager.Server in the initial context before initConnectionManager
 * runs. The cases cover two items due at once, a terminator read after array data, a bound write
 * waiting on its message, and a double close.
 */
package com.drabenix.remoteconnector.manager;

import static org.junit.Assert.assertEquals;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.util.Home;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The virtual streams of a message and the monitor that times them out. */
public class StreamsTest
{
	private static final PeerAddress REMOTE = new PeerAddress("remotehost", "-1", "0");
	private static final PeerAddress LOCAL = new PeerAddress("localhost", "-1", "0");

	/** The streams take the connection manager, here one with no settings. */
	@BeforeClass
	public static void initConnectionManager() throws Exception
	{
		Home.getInitialContext().rebind("ConnectionManager.Server", new ArrayList());
		ConnectionManager.initConnectionManager();
	}

	@Test(timeout = 30000)
	public void itemsDueOnTheSameMillisecondAreBothTimedOut() throws Exception
	{
		ConnectionTimeoutMonitor monitor = new ConnectionTimeoutMonitor();
		// Both items share one due time 200 ms ahead; after 2 seconds each must have been timed
		// out exactly once, so an equal due time may neither drop nor repeat an item.
		long due = System.currentTimeMillis() + 200;
		Item first = new Item(due);
		Item second = new Item(due);
		monitor.startMonitoring(first);
		monitor.startMonitoring(second);
		Thread thread = new Thread(monitor);
		thread.setDaemon(true);
		thread.start();
		Thread.sleep(2000);
		assertEquals(1, first.m_timeouts);
		assertEquals(1, second.m_timeouts);
	}

	@Test(timeout = 30000)
	public void readingAnArrayToTheEndAppliesTheTerminatorsConfiguration() throws Exception
	{
		Properties properties = new Properties();
		properties.setProperty("port", "-1");
		ConnectionPeer peer = new ConnectionPeer(properties);
		peer.init(REMOTE, LOCAL, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.write(new byte[] {1, 2, 3});
		// The terminator follows three data bytes; its first two values, 3 and 7, are checked
		// below as the peer's minimum and maximum connections.
		out.writeObject(new StreamTerminator(3, 7, Message.MAX_CONCRETE_DATA_LENGTH, ManagedInputStream.READ_TIMEOUT_LENGTH, 0, 60000));
		out.close();
		ManagedInputStream in = new ManagedInputStream();
		in.setPendingMessage(new Message("1", REMOTE, LOCAL, null));
		in.setInputStream(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		byte[] data = new byte[16];
		// The first read gives the 3 data bytes and the second meets the terminator and returns
		// -1.
		assertEquals(3, in.read(data));
		assertEquals(-1, in.read(data));
		assertEquals(3, peer.getMinimumConnections());
		assertEquals(7, peer.getMaximumConnections());
	}

	@Test(timeout = 30000)
	public void aBoundWriteWithTimeoutsDisabledWaitsForThePendingMessage() throws Exception
	{
		// The time-out length is static, so it is set to 0 only for this case and restored in the
		// finally block for the cases after it.
		ManagedOutputStream.setTimeoutLength(0);
		try
		{
			final Message message = new Message("2", REMOTE, LOCAL, null);
			message.setMode(ManagerFacade.MODE_BOUND);
			ByteArrayOutputStream bound = new ByteArrayOutputStream();
			message.setBoundResponseStream(bound);
			message.setPending(true);
			ManagedOutputStream out = new ManagedOutputStream(true);
			out.setPendingMessage(message);
			// After 200 ms this thread clears pending and notifies under the message's monitor;
			// write(7) must wait for that and then put exactly one byte into the bound stream.
			new Thread() {
				public void run()
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
					}
					synchronized (message)
					{
						message.setPending(false);
						message.notify();
					}
				}
			}.start();
			out.write(7);
			assertEquals(1, bound.size());
		}
		finally
		{
			ManagedOutputStream.setTimeoutLength(ManagedOutputStream.DEFAULT_TIMEOUT_LENGTH);
		}
	}

	@Test
	public void closingAnOutputStreamTwiceHasNoFurtherEffect() throws Exception
	{
		Message message = new Message("3", REMOTE, LOCAL, null);
		message.setMode(ManagerFacade.MODE_BOUND);
		message.setBoundResponseStream(new ByteArrayOutputStream());
		ManagedOutputStream out = new ManagedOutputStream(true);
		out.setPendingMessage(message);
		// The second close must not throw.
		out.close();
		out.close();
	}

	/** Falls due at a fixed time and counts its time-outs. */
	private static final class Item implements Timeoutable
	{
		private final long m_due;
		/**
		 * Volatile so the test thread sees the counts made on the monitor thread.
		 */
		private volatile int m_timeouts;

		Item(long due)
		{
			m_due = due;
		}

		public boolean hasExpired()
		{
			return System.currentTimeMillis() >= m_due;
		}

		public void timeout(int reason)
		{
			m_timeouts++;
		}

		public long getTimeoutTime()
		{
			return m_due;
		}
	}
}
