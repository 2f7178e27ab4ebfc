/*
 * Exercises the connection manager's stream classes and its timeout monitor. Class setup starts a
 * server on a free port, since the managed streams need its ConnectionManager. The
 * OutputStreamTransformer tests use OneByteReader to leave a read blocked in another thread, then
 * feed bytes with transform, reset or close the stream, and check what that read returns. The
 * monitor tests run ConnectionTimeoutMonitor on a daemon thread and register DueItem objects or
 * managed streams with it. They check that due items time out and that streams with the timeout
 * disabled cost the monitor almost no CPU.
 */
package com.drabenix.connector.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.bootstrap.Bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The manager's streams, and the monitor that times them out. */
public class StreamsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// ManagedInputStream and ManagedOutputStream take the ConnectionManager of a started server.
		ServerSocket free = new ServerSocket(0);
		// Binding port 0 and closing the socket again gives a free port number for the server.port
		// system property.
		System.setProperty("server.port", String.valueOf(free.getLocalPort()));
		free.close();
		new Bootstrap().startServer();
	}

	@Test(timeout = 20000)
	public void aWaitingReaderGetsTheBytesWrittenMeanwhile() throws Exception
	{
		OutputStreamTransformer stream = new OutputStreamTransformer();
		OneByteReader reader = OneByteReader.start(stream);
		// The reader has already waited 300 ms, so this checks that transform wakes a blocked
		// read, not that a read finds bytes already there.
		stream.transform("a".getBytes());
		assertEquals(Integer.valueOf('a'), reader.end());

		// After reset, a read waits for the next chunk.
		stream.reset();
		reader = OneByteReader.start(stream);
		stream.transform("b".getBytes());
		assertEquals(Integer.valueOf('b'), reader.end());
	}

	@Test(timeout = 20000)
	public void aWaitingReaderGetsEndOfStreamOnClose() throws Exception
	{
		OutputStreamTransformer stream = new OutputStreamTransformer();
		OneByteReader reader = OneByteReader.start(stream);
		stream.close();
		// Close must wake the blocked read with -1; a read still waiting makes end return null
		// after 5 seconds, and the assertion fails.
		assertEquals(Integer.valueOf(-1), reader.end());

		// The same must hold on a fresh stream that was reset before any byte was written.
		stream = new OutputStreamTransformer();
		stream.reset();
		reader = OneByteReader.start(stream);
		stream.close();
		assertEquals(Integer.valueOf(-1), reader.end());
	}

	@Test(timeout = 20000)
	public void bytesWrittenAfterResetAreReadOnceFromTheirOffset() throws Exception
	{
		OutputStreamTransformer stream = new OutputStreamTransformer();
		stream.transform("xyz".getBytes());
		// Two of the three bytes of xyz are consumed and z is left unread, yet after reset and a
		// write of abc, readAll must see only abc.
		stream.read();
		stream.read();
		stream.reset();
		stream.transform("abc".getBytes());
		stream.close();
		assertEquals("abc", readAll(stream));

		stream = new OutputStreamTransformer();
		stream.reset();
		// Offset 2 and length 3 select abc from --abc, so the dashes must never be read.
		stream.transform("--abc".getBytes(), 2, 3);
		stream.close();
		assertEquals("abc", readAll(stream));
	}

	@Test(timeout = 20000)
	public void aCopyIntoTooSmallAnArrayFails() throws Exception
	{
		OutputStreamTransformer stream = new OutputStreamTransformer();
		stream.transform("abcdef".getBytes());
		try
		{
			// Asking for 6 bytes into a 2-byte array must throw IOException; count is used only to
			// build the failure message.
			int count = stream.read(new byte[2], 0, 6);
			fail("6 bytes asked into an array of 2, and " + count + " reported");
		}
		catch (IOException expected)
		{
		}
	}

	@Test(timeout = 20000)
	public void twoItemsDueInTheSameMillisecondBothTimeOut() throws Exception
	{
		ConnectionTimeoutMonitor monitor = new ConnectionTimeoutMonitor();
		start(monitor);
		CountDownLatch timedOut = new CountDownLatch(2);
		// Both items share one due time 200 ms ahead, and the latch reaches zero only if the
		// monitor calls timeout on each of them.
		long due = System.currentTimeMillis() + 200;
		monitor.startMonitoring(new DueItem(due, timedOut));
		monitor.startMonitoring(new DueItem(due, timedOut));
		// await returns false when fewer than two timeouts arrive within 5 seconds.
		assertTrue(timedOut.await(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void streamsWithTheTimeoutDisabledLeaveTheMonitorIdle() throws Exception
	{
		// Both stream classes get a timeout length of 0 before the streams are made; the finally
		// block restores the defaults so that later tests see them.
		ManagedInputStream.setTimeoutLength(0);
		ManagedOutputStream.setTimeoutLength(0);
		try
		{
			ConnectionTimeoutMonitor monitor = new ConnectionTimeoutMonitor();
			Thread thread = start(monitor);
			monitor.startMonitoring(new ManagedInputStream());
			monitor.startMonitoring(new ManagedOutputStream(true));
			ThreadMXBean threads = ManagementFactory.getThreadMXBean();
			long before = threads.getThreadCpuTime(thread.getId());
			Thread.sleep(500);
			// Thread CPU time is in nanoseconds, so dividing by 1000000 gives milliseconds; the
			// monitor may use under 50 ms of CPU during the 500 ms sleep.
			long used = (threads.getThreadCpuTime(thread.getId()) - before) / 1000000;
			assertTrue("the monitor ran " + used + " ms of 500", used < 50);
		}
		finally
		{
			ManagedInputStream.setTimeoutLength(ManagedInputStream.DEFAULT_TIMEOUT_LENGTH);
			ManagedOutputStream.setTimeoutLength(ManagedOutputStream.DEFAULT_TIMEOUT_LENGTH);
		}
	}

	@Test(timeout = 20000)
	public void aBoundResponseWithTheTimeoutDisabledWaitsForItsPendingMessage() throws Exception
	{
		ManagedOutputStream.setTimeoutLength(0);
		try
		{
			PeerAddress peer = new PeerAddress("localhost", "1", "2");
			Message message = new Message("1", peer, peer, null);
			message.setMode(Message.MODE_BOUND);
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			message.setBoundResponseStream(response);
			message.setPending(true);
			final ManagedOutputStream stream = new ManagedOutputStream(true);
			stream.setPendingMessage(message);
			final Throwable[] failure = new Throwable[1];
			// The writer's write of 'a' is expected to wait while the message is pending; 300 ms
			// later the test clears pending and notifies, and the byte must then reach the bound
			// response stream.
			Thread writer = new Thread()
			{
				public void run()
				{
					try
					{
						stream.write('a');
					}
					catch (Throwable t)
					{
						failure[0] = t;
					}
				}
			};
			writer.start();
			Thread.sleep(300);
			// notify needs the message's monitor, and without this lock it throws
			// IllegalMonitorStateException.
			synchronized (message)
			{
				message.setPending(false);
				message.notify();
			}
			// The join waits at most 5 seconds; a writer still blocked leaves failure null but the
			// response empty, so the second assertion catches it.
			writer.join(5000);
			assertNull(failure[0]);
			assertEquals("a", response.toString());
		}
		finally
		{
			ManagedOutputStream.setTimeoutLength(ManagedOutputStream.DEFAULT_TIMEOUT_LENGTH);
		}
	}

	/**
	 * A daemon thread lets a monitor that never returns stay running without keeping the JVM alive
	 * after the tests.
	 */
	private static Thread start(ConnectionTimeoutMonitor monitor)
	{
		Thread thread = new Thread(monitor);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static String readAll(OutputStreamTransformer stream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until -1; each caller closes the stream first, since a read on
		// an open, empty stream waits for more bytes.
		for (int b = stream.read(); b != -1; b = stream.read())
		{
			out.write(b);
		}
		return out.toString();
	}

	/** Reads one byte in a thread of its own, which is left waiting 300 ms before the test goes on. */
	private static final class OneByteReader extends Thread
	{
		private final OutputStreamTransformer m_stream;
		/**
		 * Holds an Integer byte value (-1 at end of stream) or the Throwable the read threw; it is
		 * written by this thread and read after join, which makes the write visible.
		 */
		private Object m_result;

		private OneByteReader(OutputStreamTransformer stream)
		{
			m_stream = stream;
			setDaemon(true);
		}

		static OneByteReader start(OutputStreamTransformer stream) throws InterruptedException
		{
			OneByteReader reader = new OneByteReader(stream);
			reader.start();
			Thread.sleep(300);
			return reader;
		}

		public void run()
		{
			try
			{
				m_result = Integer.valueOf(m_stream.read());
			}
			catch (Throwable t)
			{
				m_result = t;
			}
		}

		/** @return The byte read, or what the read threw; null if it still waits after 5 seconds. */
		Object end() throws InterruptedException
		{
			join(5000);
			return m_result;
		}
	}

	/** An item due at a given time, which counts its timeout down. */
	private static final class DueItem implements Timeoutable
	{
		private final long m_due;
		private final CountDownLatch m_timedOut;

		DueItem(long due, CountDownLatch timedOut)
		{
			m_due = due;
			m_timedOut = timedOut;
		}

		public boolean hasExpired()
		{
			// The comparison is strict, so an item is not expired during its due millisecond
			// itself.
			return System.currentTimeMillis() > m_due;
		}

		public void timeout(int reason)
		{
			// The reason is ignored; each call counts the shared latch down once.
			m_timedOut.countDown();
		}

		public long getTimeoutTime()
		{
			return m_due;
		}
	}
}
