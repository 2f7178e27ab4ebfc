package com.drabenix.remoteconnector.jca.cci;

import com.drabenix.error.eis.ExecuteInteractionFailedException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;
import com.drabenix.remoteconnector.manager.ManagerFacade;
import com.drabenix.util.io.MessageInputStream;
import com.drabenix.util.io.MultiplexingInputStream;
import com.drabenix.util.io.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Runs CCI requests over the managed connection behind an EISConnection. m_resourceWarning is only
 * ever assigned null here, so getWarnings always returns null.
 */
final public class InteractionImpl implements Interaction {
	private final static String INPUT_RECORD = "input";
	private final static String OUTPUT_RECORD = "output";

	private Connection m_connection;
	private ResourceWarning m_resourceWarning;

	InteractionImpl(Connection connection) {
		m_connection = connection;
		m_resourceWarning = null;
	}

	public final Connection getConnection() {
		return m_connection;
	}

	public void close() throws ResourceException {
		// After close, execute fails with a NullPointerException when it dereferences the
		// connection, and that exception is not wrapped.
		m_connection = null;
	}

	/**
	 * Executes the interaction and copies the contents of the resulting
	 * response record into the given outputRecord, which must be a
	 * ResponseRecord.  The ResultSet can then be retrieved with
	 * <pre>
	 *    ResultSet r = (ResultSet) outputRecord.get( "result" );
	 * </pre>
	 *
	 * @see ResponseRecord
	 *
	 * @param interactionSpecification
	 *            The input interaction spec instance.
	 * @param inputRecord
	 *            The input record instance.
	 * @param outputRecord
	 *            The output record instance (passed by reference). This is an
	 *            optional argument and can be null.
	 *
	 * @throws ResourceException
	 *             If the execution failed.
	 *
	 * @return true if the output was copied into outputRecord, false if
	 *         outputRecord is null.
	 */
	public final boolean execute( InteractionSpec interactionSpecification, Record inputRecord, Record outputRecord ) throws ResourceException {
		// The interaction runs even when outputRecord is null. A non-null outputRecord must be a
		// ResponseRecord, or the cast below throws ClassCastException.
		ResponseRecord response = (ResponseRecord) execute(
				interactionSpecification, inputRecord);

		// Clearing first means no key from an earlier use of outputRecord survives; only result,
		// session-id and request-id remain.
		if (outputRecord != null) {
			((ResponseRecord) outputRecord).clear();
			((ResponseRecord) outputRecord).putAll(response);
			return true;
		}

		// Nobody will read the result, so its response stream is closed here.
		response.getResultSet().close();
		return false;
	}

	/**
	 * @param interactionSpecification
	 *            The input interaction specification instance.
	 * @param inputRecord
	 *            The input record instance.
	 *
	 * @throws ResourceException
	 *             If the execution failed.
	 *
	 * @return a ResponseRecord that contains the ResultSet, the session id
	 *         and the request id.
	 */
	public final Record execute( InteractionSpec interactionSpecification, Record inputRecord ) throws ResourceException {
		ResponseRecord outputRecord;
		ResultSet resultSet;

		ManagedConnectionImpl managedConnection = 
			( (EISConnection) m_connection ).getManagedConnection();

		// Order matters: combineRequestData puts the "function" key that promoteSecurityContext
		// reads.
		Map mappedInputRecord = combineRequestData( interactionSpecification, inputRecord );
		promoteSecurityContext( mappedInputRecord );

		try {
			ManagerFacade managerFacade = managedConnection.getManagerFacade();
			// The facade gets a shallow clone, so top-level changes it makes do not reach
			// mappedInputRecord, which createResultSet reads afterwards. The HashMap cast holds
			// because combineRequestData returns a RequestRecord.
			MessageInputStream responseStream = (MessageInputStream) managerFacade.execute( (Map) ( (HashMap) mappedInputRecord ).clone() );
			resultSet = createResultSet( mappedInputRecord, responseStream );
		} catch ( Exception e ) {
			// Every failure here, including a result that is not a MessageInputStream and any I/O
			// error, surfaces as an EISResourceException.
			throw new EISResourceException(
					new ExecuteInteractionFailedException( e ) );
		}

		// inputRecord is non-null here, because combineRequestData already rejected null. The
		// response carries the request's record name.
		outputRecord = new ResponseRecord( inputRecord.getRecordName() );
		outputRecord.put( "result", resultSet );
		// Only a logon request sets a session id on the result set in createResultSet.
		outputRecord.put( "session-id", resultSet.getSessionID() );
		outputRecord.put( "request-id", resultSet.getRequestID() );

		return outputRecord;
	}

	/**
	 * Returns the first ResourceWarning
	 *
	 * @return The first ResourceWarning.
	 *
	 * @throws ResourceException
	 *             Failed to get ResourceWarning.
	 */
	public final ResourceWarning getWarnings() throws ResourceException {
		return m_resourceWarning;
	}

	public final void clearWarnings() throws ResourceException {
		m_resourceWarning = null;
	}

	/**
	 * Decides who consumes the response stream. For logon, the whole stream becomes the session
	 * id. For no-result queries and for logoff, begin, commit and rollback, it is drained and
	 * closed here. Otherwise it stays open for the ResultSet to read.
	 */
	private final ResultSet createResultSet( Map record, MessageInputStream stream ) throws IOException {
		ResultSet resultSet = new ResultSet( this, stream );

		String function = (String) record.get( ParameterConstants.FUNCTION );

		Map queryOptions = (Map) record.get( ParameterConstants.QUERY_OPTIONS );
		boolean noResult = false;

		if ( queryOptions != null ) {
			String noResultValue = (String) queryOptions.get(
					"http://www.rainingdata.com/TigerLogic/namespaces,no-result" );
			// Only "true", in any letter case, turns the option on; a missing value or any other
			// string gives false.
			noResult = new Boolean( noResultValue ).booleanValue();
		}

		if ( "logon".equals( function ) ) {
			String sessionID = readSessionID( stream );
			resultSet.setSessionID( sessionID );
		}
		else if ( noResult ||
				"logoff".equals( function ) ||
				"begin".equals( function ) ||
				"commit".equals( function ) ||
				"rollback".equals( function ) ) {
			// No result is expected; consume and close the response stream.
			try {
				StreamHelper.drain( stream );
			}
			finally {
				stream.close();
			}
		}

		// The request id is echoed from the request record, not read from the response.
		String requestID = (String) record.get( ParameterConstants.REQUEST_ID );
		resultSet.setRequestID( requestID );

		return resultSet;
	}

	/**
	 * Works on a copy, so the caller's record is never modified. The spec must be an
	 * EISInteractionSpec and the record a RequestRecord; null or another type becomes an
	 * IllegalArgumentException.
	 */
	private final Map combineRequestData( InteractionSpec spec, Record record ) {
		String functionName;

		try {
			EISInteractionSpec interactionSpecification =
				(EISInteractionSpec) spec;
			functionName = interactionSpecification.getFunction();
		}
		catch ( NullPointerException e ) {
			IllegalArgumentException iae = new IllegalArgumentException(
					"The interaction specification must not be null." );
			iae.initCause( e );
			throw iae;
		}
		catch ( ClassCastException e ) {
			IllegalArgumentException iae =
				new IllegalArgumentException( "Invalid interaction specification." );
			iae.initCause( e );
			throw iae;
		}

		RequestRecord requestRecordCopy = new RequestRecord();

		try {
			requestRecordCopy.putAll( (RequestRecord) record );
			// Put after putAll so the spec's function overrides any "function" entry in the
			// record.
			requestRecordCopy.put( "function", functionName );
		}
		catch ( ClassCastException e ) {
			IllegalArgumentException iae =
				new IllegalArgumentException( "Invalid record type." );
			iae.initCause( e );
			throw iae;
		}
		catch ( NullPointerException e ) {
			IllegalArgumentException iae = new IllegalArgumentException(
					"Invalid record must not be null." );
			iae.initCause( e );
			throw iae;
		}

		prepareData( requestRecordCopy );

		// Does not populate the uri.

		return requestRecordCopy;
	}

	/**
	 * When the connection already has a session, a missing or blank session-id is filled from it.
	 * Logon and logoff keep whatever the record holds.
	 */
	private final void promoteSecurityContext( Map data ) {
		String connectionSessionID = ( (ConnectionImpl) m_connection ).getSession();
		String functionName = (String) data.get( "function" );

		if ( connectionSessionID != null &&
				!( "logon".equals( functionName ) ||
						"logoff".equals( functionName ) ) ) {
			String sessionID = (String) data.get( "session-id" );

			if ( sessionID == null || sessionID.trim().length() == 0 ) {
				// The sessionID has not been set in the record, but there is
				// already an active security context. 	Promote it.

				data.put( "session-id", connectionSessionID );
			}
		}
	}

	/**
	 * Replaces DATA with one MultiplexingInputStream over the array. A value that is not an
	 * InputStream[] goes on as it is, and a missing key ends up present with a null value.
	 */
	private final void prepareData( RequestRecord record ) {
		MultiplexingInputStream stream = null;

		Object data = record.get( ParameterConstants.DATA );

		if ( data != null ) {
			try {
				InputStream[] inputStreams = (InputStream[]) data;
				stream = new MultiplexingInputStream( inputStreams );
			} catch (ClassCastException e) {
				// the data is not an InputStream[] (array): an InputStream or a File goes on as it is
				return;
			}
		}

		record.put( ParameterConstants.DATA, stream );
	}

	/**
	 * The whole stream content becomes the session id, and the stream is closed even when reading
	 * fails.
	 */
	private final String readSessionID( InputStream stream ) throws IOException {
		String sessionId;

		try {
			sessionId = StreamHelper.copyToString( stream );
		}
		finally {
			stream.close();
		}

		return sessionId;
	}
}
