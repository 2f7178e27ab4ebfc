package com.drabenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server from Bootstrap's main in a process of its own, as the README starts it.
 */
public final class ServerProcess
{
	public final int port;
	private final Process m_process;

	public ServerProcess() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		m_process = java("com.drabenix.bootstrap.Bootstrap", String.valueOf(port));
		BufferedReader out = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("Server listening"))
		{
		}
		if (line == null)
		{
			throw new IllegalStateException("The server did not start");
		}
	}

	/** Starts a java process on this JVM's class path. */
	public static Process java(String mainClass, String argument) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, argument)
			.redirectErrorStream(true).start();
	}

	/** Stops the server with the given ServerShutdown class; true once its process has ended. */
	public boolean stopWith(String serverShutdownClass) throws Exception
	{
		java(serverShutdownClass, String.valueOf(port)).waitFor(30, TimeUnit.SECONDS);
		return m_process.waitFor(30, TimeUnit.SECONDS);
	}

	/** Ends the process if it still runs. */
	public void destroy()
	{
		m_process.destroyForcibly();
	}
}
