package com.drabenix.util.workunit;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A request on its way to the server engine: its id and data map travel with the
 * request message; once bound on the server, it also holds the request's input (the
 * message trailer) and the output stream the response is written to.
 */
public final class WorkUnit implements Serializable
{
	private final String m_id;
	private final Map m_data;
	private transient InputStream m_inputStream;
	private transient OutputStream m_outputStream;

	WorkUnit(String id, Map data)
	{
		m_id = id;
		m_data = data;
	}

	public final String getId()
	{
		return m_id;
	}

	/**
	 * @return The request's entries, without the "data" entry, which is the input stream.
	 */
	public final Map getData()
	{
		return m_data;
	}

	public final InputStream getInputStream()
	{
		return m_inputStream;
	}

	/**
	 * @return The response stream; write it through MessageInputStream.writeData and writeMessage.
	 */
	public final OutputStream getOutputStream()
	{
		return m_outputStream;
	}

	final void bind(InputStream in, OutputStream out)
	{
		m_inputStream = in;
		m_outputStream = out;
	}
}
