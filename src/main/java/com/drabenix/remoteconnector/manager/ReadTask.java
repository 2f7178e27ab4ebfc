package com.drabenix.remoteconnector.manager;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.connector.manager.WriteableInputStream;
import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.ntask.Worker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p/>
 * This class represents a read worker thread assigned to a connection.    The
 * task handles reading of data streams from a connection and receiving administrative
 * messages. The task is owned by a ConnectionPeer.
 *
 * @see ConnectionPeer#startReading(Connection, ReadTask)
 */
public final class ReadTask implements Worker
{
	private final ObjectInputStream m_objectIn;
	private final ObjectOutputStream m_objectOut;

	private ConnectionPeer m_owner;

	// Message to process and assigned data stream.
	private Message m_message;

	private final Connection m_connection;
	private boolean m_isTerminated;

	private static final ConnectionManager m_connectionManager = ConnectionManager.getConnectionManager();
	private static final DownloadManager m_downloadManager = DownloadManager.getDownloadManager();

	private static final int BLOCK_SIZE = 512;

	private static final LogListener m_connectionLog = ConnectionManager.getConnectionLogListener();

	private final static String m_className = ReadTask.class.getName();

	public ReadTask( Connection connection, ConnectionPeer owner )
	{
		m_connection = connection;

		// Get Object IO Streams
		m_objectIn = m_connection.getObjectInputStream();
		m_objectOut = m_connection.getObjectOutputStream();

		m_owner = owner;
	}

	public final void execute()
	{
		while ( !isTerminated() )
		{
			Object object = null;

			try
			{
				if ( m_message == null )
				{
					// Read a message from the connection.
					object = m_objectIn.readObject();
					m_message = ( Message ) object;

					if ( ConnectionManager.isLoggingEnabled( LogEvent.DEBUG ) )
					{
						LogEvent event = LogEvent.DEBUG.newFor( m_connectionLog );
						String xml_message = new StringBuffer( "Message Received: " ).append( "id=" ).append( m_message.getId() ).append( ", " ).append( "conn=" ).append( m_connection ).append( ", " ).append( "op=" ).append( m_message.getOperation() ).toString();
						event.set( "message", xml_message );
						ConnectionManager.logConnectionEvent( event );
					}

				}

				// Process a message based on the operation value.
				examineMessage();

			} catch ( ClassCastException cce )
			{
					if ( (object instanceof Long) && m_connection.isConnectionLocal() )
					{
						m_connectionManager.shutdown();
					}
					else
					{
						if ( ConnectionManager.isLoggingEnabled( LogEvent.ERROR ) )
						{
							LogEvent event = LogEvent.ERROR.newFor( m_connectionLog );
							event.set( "message", new StringBuffer( "conn=" ).append( m_connection ).toString() );
							event.set( "exception", cce );
							ConnectionManager.logConnectionEvent( event );
						}
							// For any other classes of object received, shutdown connection.
							m_isTerminated = true;
							m_connection.close();
							m_owner.stopReading();
					}

			} catch ( Exception e )
			{
				if ( ConnectionManager.isLoggingEnabled( LogEvent.INFO ) )
				{
					LogEvent event = LogEvent.INFO.newFor( m_connectionLog );

					event.set( "message", new StringBuffer( "conn=" ).append( m_connection ).toString() );
					event.set( "exception", e );
					ConnectionManager.logConnectionEvent( event );

				}
				m_isTerminated = true;
				m_connection.close();
				if ( m_owner != null )
					m_owner.stopReading();
			} finally
			{
				m_message = null;
			}

		} // end while

	}

	/**
	 * Sets the initial message to be processed by this task.
	 * @param initialMessage to be set for execution
	 */
	protected final void setInitialMessage( Message initialMessage )
	{
		m_message = initialMessage;
	}

	/**
	 * Examines a message operation value and delegates its processing to
	 * the appropriate method
	 *
	 * @throws Exception
	 */
	private final void examineMessage() throws Exception
	{
		switch ( m_message.getOperation() )
		{
			case Message.OPERATION_REQUEST:
				request();
				break;

			case Message.OPERATION_RESPONSE:
				response();
				break;

			case Message.OPERATION_TRAILER:
				trailer();
				break;

			case Message.OPERATION_AUTHENTICATE:
				authenticate();
				break;

			case Message.OPERATION_CLIENT_SHUTDOWN:
			case Message.OPERATION_SERVER_SHUTDOWN:
				shutdown();
				break;

			case Message.OPERATION_ABORT:
				abort();
				break;

			case Message.OPERATION_HANDSHAKE:
				handshake();
				break;

			default:
				// Other operations are ignored.
				break;
		}
		m_message = null;  // Unset message
	}

	/**
	 * Processes an authentication message through the ConnectionManager and
	 * writes the returned bytes, or the serialized exception, followed by a
	 * stream terminator. An "empty" byte array is written if no response
	 * was returned.
	 */
	private void authenticate() throws Exception
	{
		try
		{
			// If a null response is returned from the handler, write an empty byte array down the
			// pipe.  The peer will know this is a valid, "empty," response.
			byte[] response = m_connectionManager.requestAuthentication( m_message );
			if (response == null)
				response = new byte[0];

			m_objectOut.write(response);

			// Create and write stream terminator object.
			StreamTerminator terminator = ConnectionManager.createStreamTerminator( m_message.getSourcePeerAddress() );

			m_objectOut.writeObject( terminator );
		} catch ( Exception e )
		{
			if ( (e instanceof TLException) && ((TLException)e).isUserFacing() )
					((TLException)e).promote();

			m_objectOut.write( SerializationHelper.serializeToByteArray( e ) );

			m_objectOut.flush();

			// Create and write stream terminator object.
			StreamTerminator terminator = ConnectionManager.createStreamTerminator( m_message.getSourcePeerAddress() );

			m_objectOut.writeObject( terminator );

			m_objectOut.flush();
		}
	}

	/**
	 * Processes a handshake message through the ConnectionManager.  If a
	 * reply message is returned, it is written back to the peer and the
	 * writer connections for the peer are initialized.
	 */
	private void handshake()
	{
		try
		{
			Message message = m_connectionManager.handshake( m_message );
			if ( message != null )
			{
					m_objectOut.writeObject( message );

					m_connectionManager.initWriterConnections( m_message.getSourcePeerAddress() );
			}
		} catch ( Exception e )
		{
			if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
			{
				LogEvent event = LogEvent.ERROR.newFor( m_connectionLog );

				event.set( "message", new StringBuffer( "conn=" ).append( m_connection ).toString() );
				event.set( "exception", e );
				m_connectionLog.log( event );
			}
		}
	}

	/**
	 * Processes incoming requests received from a peer.   The connection is
	 * considered available while requests are being processed.
	 */
	private void request()
	{
		try
		{
			if ( m_message.getMode() == ManagerFacade.MODE_BOUND )
			{
				ManagedInputStream mis = null;

				if ( m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE )
				{
					mis = new ManagedInputStream();

					// Add the mis to ConnectionManager stream monitors and start monitoring the stream.
					m_connectionManager.startMonitoringItem( mis );

					// Bind the pending message to the MIS.
					mis.setPendingMessage( m_message );
					mis.setInputStream(m_objectIn, true);

					// Make the mis available down the stream to be read when a trailer message arrives.
					DownloadManager.getDownloadManager().addDataStream( m_message.getId(), mis );
				}

				// Synchronize on the output stream, set it in the message and notify message handlers.
				synchronized ( m_objectOut )
				{
					// Prompt the handler to possibly send/write a response message to the requesting peer.
					m_message.setBoundResponseStream( m_objectOut );

					m_connectionManager.notifyMessageHandlers( m_message );

					// The handler uses m_objectOut to write the response to the requesting peer.
					try
					{
						m_objectOut.wait();  // Wait until notified that the response has been written.
					}
					catch ( InterruptedException ie )
					{ }
				}

				try
				{
					StreamTerminator terminator = ConnectionManager.createStreamTerminator( m_message.getSourcePeerAddress() );
					m_objectOut.writeObject( terminator );

					if ( ConnectionManager.isLoggingEnabled( LogEvent.DEBUG ) )
					{
						LogEvent event = LogEvent.DEBUG.newFor( m_connectionLog );
						String xml_message = new StringBuffer( "Response sent for message: " ).append( "id=" ).append( m_message.getId() ).append( ", " ).append( "conn=" ).append( m_connection ).toString();
						event.set( "message", xml_message );
						ConnectionManager.logConnectionEvent( event );
					}
				} catch ( IOException ioe )
				{
					if ( ConnectionManager.isLoggingEnabled( LogEvent.WARN ) )
					{
						LogEvent event = LogEvent.WARN.newFor( m_connectionLog );
						event.set( "exception", ioe );
						m_connectionLog.log( event );
					}
				}

				if ( mis != null )
				{
					synchronized ( mis )
					{
						if ( !mis.isClosed() )
						{
							try
							{
									mis.wait();
							}
							catch ( InterruptedException ie )
							{ }
						}
					}
				}
			}
			else
			{
				m_connectionManager.notifyMessageHandlers( m_message );
			}
		} catch ( NoHandlerException nhe )
		{
			if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
			{
				LogEvent event = LogEvent.ERROR.newFor( m_connectionLog );
				event.set( "exception", nhe );
				m_connectionLog.log( event );
			}
		}

	}

	/**
	 * Binds the response stream of the message to either this connection's
	 * object stream or the message trailer.  When the object stream is used,
	 * the task blocks until the response stream notifies it, and closes the
	 * connection if the stream was not fully consumed.
	 */
	private void response()
	{
		ManagedInputStream responseStream =
				(ManagedInputStream) m_downloadManager.popResponseInputStream( m_message.getId() );

		if ( responseStream.isClosed() && m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE )
		{
			if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
			{
				LogEvent event = LogEvent.DEBUG.newFor( m_connectionLog );

				String message = new StringBuffer( "Stream was consumed: " ).append( "message id=" )
						.append( m_message.getId() ).append( ", " ).append( "conn=" ).append( m_connection )
						.toString();

				event.set( "message", message );
				m_connectionLog.log( event );
			}

			// If the stream has been consumed AND there is not trailer data, shut down this connection.
			m_isTerminated = true;
			m_connection.close();
			m_owner.stopReading();
			m_downloadManager.purge( m_message.getId() );
			return;
		}

		try
		{
			if ( m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE )
			{
				synchronized ( m_objectIn )
				{
					responseStream.setInputStream( m_objectIn, true );

					// Wait until the response stream notifies this thread.
					m_objectIn.wait();

					// If this stream was not completely consumed, the connection is
					// unusable.  Shut it down.
					if ( !responseStream.isEndOfStream() )
					{
						if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
						{
							LogEvent event = LogEvent.DEBUG.newFor( m_connectionLog );

							String message = new StringBuffer( "Stream was not fully consumed: " ).append( "message id=" )
									.append( m_message.getId() ).append( ", " ).append( "conn=" ).append( m_connection )
									.toString();
							event.set( "message", message );
							m_connectionLog.log( event );
						}

						m_isTerminated = true;
						m_connection.close();
						m_owner.stopReading();
					}

				}
			}
			else
			{
				responseStream.setInputStream( m_message.getTrailer(), false );
			}
		} catch ( IOException ioe )
		{
			if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
			{
				LogEvent event = LogEvent.ERROR.newFor( m_connectionLog );
				event.set( "message", new StringBuffer( "conn=" ).append( m_connection ).toString() );
				event.set( "exception", ioe );
				m_connectionLog.log( event );
			}
			responseStream.setInputStream( new ByteArrayInputStream( new byte[]{} ), false );
		} catch ( InterruptedException ie )
		{

		} finally
		{
			// Unbind the response stream from the download manager.
			m_downloadManager.purge(m_message.getId());
		}
	}

	/**
	 * Passes a peer shutdown message to the ConnectionManager.
	 */
	private void shutdown()
	{
		m_connectionManager.shutdown( m_message );
	}

	/**
	 * Responds to a stream abort message from the peer by having the
	 * ConnectionManager time out the stream of the message.
	 */
	private void abort()
	{
		m_connectionManager.timeoutStream( m_message, ConnectionManager.TIMEOUT_ABORT );
	}

	/**
	 * Processes a trailer request by retrieving the stream and header of the
	 * same id from the download manager.  The header and stream are sent down
	 * the pipe, followed by a stream terminator.
	 */
	private void trailer()
	{

		// Is there a stream to send ? Lets see...
		InputStream dataStream = m_downloadManager.popDataStream( m_message.getId() );
		if ( dataStream == null )
			dataStream = new ByteArrayInputStream( new byte[]{} );
		byte[] dataHeader = m_downloadManager.popDataHeader( m_message.getId() );

		byte[] buffer = new byte[BLOCK_SIZE];  // An arbitrary block transfer size.
		int length;

		try
		{

			// If a header has been provided with the input stream, send it above all else.
			if ( dataHeader != null && dataHeader.length > 0 )
			{
				 m_objectOut.write( dataHeader );
			}

			// Read data from the input stream and send it down the object stream.
			length = dataStream.read( buffer );
			while ( length != -1 )
			{
				try
				{
					m_objectOut.write( buffer, 0, length );

					length = dataStream.read( buffer );
				} catch ( IOException ioe )
				{
					length = -1;
					if ( dataStream instanceof WriteableInputStream &&
							((WriteableInputStream) dataStream).isTimedOut() )
					{
						if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
						{
							LogEvent event = LogEvent.DEBUG.newFor( m_connectionLog );

							String message = new StringBuffer( "WIS timed out: " ).append( "message id=" )
									.append( m_message.getId() ).append( ", " ).append( "conn=" )
									.append( m_connection ).toString();

							event.set( "message", message );
							m_connectionLog.log( event );
						}
						m_connection.close();
					}
					else
					{
						if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
						{
							LogEvent event = LogEvent.ERROR.newFor( m_connectionLog );
							event.set( "message", new StringBuffer( "conn=" ).append( m_connection ).toString() );
							event.set( "exception", ioe );
							m_connectionLog.log( event );
						}
					}
				}
			}

			StreamTerminator terminator = ConnectionManager.createStreamTerminator( m_message.getSourcePeerAddress() );

			m_objectOut.writeObject( terminator );

		} catch ( IOException ioe )
		{
			if ( ConnectionManager.isLoggingEnabled( LogEvent.FATAL ) )
			{
				LogEvent event = LogEvent.ERROR.newFor( m_connectionLog );
				event.set( "message", new StringBuffer( "conn=" ).append( m_connection ).toString() );
				event.set( "exception", ioe );
				m_connectionLog.log( event );
			}
		} finally
		{
				try
				{
						dataStream.close();
				} catch ( Exception e )
				{
				}
		}
	}

	private final boolean isTerminated()
	{
		return m_isTerminated;
	}

	public final String toString()
	{
		UnsyncStringBuffer usb = new UnsyncStringBuffer();
		usb.append( m_className );
		if ( m_message != null )
		{
			usb.append( " message=" );
			usb.append( m_message.getId() );
		}

		if ( m_connection != null )
		{
			usb.append( " connection=" );
			usb.append( m_connection.toString() );
		}

		return usb.toString();
	}

	/**
	 * Assigns a new owner to this task to allow it to utilize a different
	 * ConnectionPeer.  Use this method VERY carefully
	 * @param owner new ConnectionPeer handling this task
	 */
	final void setOwner( ConnectionPeer owner )
	{
		m_owner = owner;
	}

}
