package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.connector.manager.ManagerFacade;
import com.drabenix.error.eis.ExecuteInteractionFailedException;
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
 * Executes requests through the manager facade of the handle's managed connection. close() only
 * drops the handle reference; the connection itself stays open.
 */
public final class InteractionImpl implements Interaction {
    private Connection              m_connection;
    private ResourceWarning         m_resourceWarning;

    InteractionImpl(Connection connection) {
        m_connection = connection;
        m_resourceWarning = null;
    }

    public final Connection getConnection() {
        return m_connection;
    }

    public void close() throws ResourceException {
        m_connection = null;
    }

    /**
     * outputRecord must be a ResponseRecord, and its previous contents are cleared before the
     * response is copied in. With a null outputRecord the response is discarded, its result set
     * closed, and false is returned.
     */
    public final boolean execute(InteractionSpec interactionSpecification, Record inputRecord, Record outputRecord)
		throws ResourceException {
        // Invoke the executor implementation to gather the resultset for this request.
        ResponseRecord response = (ResponseRecord) execute(interactionSpecification, inputRecord);
        boolean returnValue;

        // Put response elements into the given output record
        if (outputRecord != null) {
            ((ResponseRecord) outputRecord).clear();
            ((ResponseRecord) outputRecord).putAll(response);
            returnValue = true;
        } else {
            response.getResultSet().close();
            returnValue = false;
        }
        return returnValue;
    }

    public final Record execute(InteractionSpec interactionSpecification, Record requestRecord)
		throws ResourceException {
        // Argument errors from combineRequestData surface as IllegalArgumentException, because
        // they occur before the try block below.
        ManagedConnectionImpl managedConnection = ((EISConnection) m_connection).getManagedConnection();
        // Normalize user data from the interaction specification and the input record and insert it into
		// a record fit for consumption at the manager facade level.
        Map mappedInputRecord = combineRequestData(interactionSpecification, requestRecord);

        // If there is a security context for this session, promote it from the connection level
		// to the managers level.
        promoteSecurityContext(mappedInputRecord);

        ResultSet resultSet;

        try {
			// The execution is delegated to the manager facade of the owning managed connection.
            ManagerFacade managerFacade = managedConnection.getManagerFacade();
            // The facade receives a shallow clone. Changes it makes to the map cannot alter the
            // function and request-id that createResultSet later reads from mappedInputRecord. Any
            // failure here, including IOException, is wrapped in
            // ExecuteInteractionFailedException.
            MessageInputStream responseStream = (MessageInputStream) managerFacade.execute((Map) ((HashMap) mappedInputRecord).clone());
            // Create a resultset from the newly sent request.
            resultSet = createResultSet(mappedInputRecord, responseStream);
        } catch (Exception e) {
            throw new EISResourceException(new ExecuteInteractionFailedException(e));
        }

        // The response record takes the request record's name. A null requestRecord has already
        // failed in combineRequestData.
        ResponseRecord	outputRecord = new ResponseRecord(requestRecord.getRecordName());

        outputRecord.put("result", resultSet);
        outputRecord.put("session-id", resultSet.getSessionID());
        outputRecord.put("request-id", resultSet.getRequestID());
		return outputRecord;
    }

    public final ResourceWarning getWarnings() throws ResourceException {
        return m_resourceWarning;
    }

    public final void clearWarnings() throws ResourceException {
        m_resourceWarning = null;
    }

    private ResultSet createResultSet(Map record, MessageInputStream stream) throws IOException {
        ResultSet resultSet = new ResultSet(this, stream);
        // For logon the whole stream is read as the session ID. For logoff and transaction control
        // the body is drained and then closed. Any other function leaves the stream open for the
        // ResultSet to read.
        String function = (String) record.get("function");

        // A dedicated read of the stream occurs in the case of a logon, logoff,
		// or transaction function in order to retrieve information directly
		// from the stream, after which the stream is closed.
        if (FunctionConstants.LOGON.equals(function)) {
            String sessionID = readSessionID(stream);

            resultSet.setSessionID(sessionID);
        } else if (FunctionConstants.LOGOFF.equals(function) ||
                FunctionConstants.BEGIN.equals(function) ||
                FunctionConstants.COMMIT.equals(function) ||
                FunctionConstants.ROLLBACK.equals(function)) {
            try {
                StreamHelper.drain(stream);
            } finally {
                stream.close();
            }
        }
        // The request ID comes from the request map, not from the response.
        String requestID = (String) record.get("request-id");

        resultSet.setRequestID(requestID);
        return resultSet;
    }

    /**
     * Works on a copy, so the caller's record is never modified. The function entry is put after
     * putAll, so it overrides any function key in the record.
     */
    private Map combineRequestData(InteractionSpec spec, Record record) {
        String functionName;

        try {
			// Retrieve the name of the function referenced by the interaction specification.
            EISInteractionSpec interactionSpecification = (EISInteractionSpec) spec;

            functionName = interactionSpecification.getFunction();
        } catch (NullPointerException e) {
            // A null spec fails at getFunction and is reported as IllegalArgumentException.
            IllegalArgumentException iae = new IllegalArgumentException("The interaction specification must not be null.");
			iae.initCause(e);
			throw iae;
        } catch (ClassCastException e) {
            IllegalArgumentException iae = new IllegalArgumentException("Invalid interaction specification.");
			iae.initCause(e);
			throw iae;
        }

        // Create a new record, then attach the self supplied name/value to it.
        // Also insert the interaction specification's function to the record.
        RequestRecord requestRecordCopy = new RequestRecord();

        try {
            requestRecordCopy.putAll((RequestRecord) record);
            requestRecordCopy.put("function", functionName);
        } catch (ClassCastException e) {
            IllegalArgumentException iae = new IllegalArgumentException("Invalid record type.");
			iae.initCause(e);
			throw iae;
        } catch (NullPointerException e) {
            IllegalArgumentException iae = new IllegalArgumentException("Invalid record must not be null.");
			iae.initCause(e);
			throw iae;
        }
        prepareData(requestRecordCopy);
        return requestRecordCopy;
    }

    private void promoteSecurityContext(Map data) {
		// The handle's session, else its managed connection's.
        String			connectionSessionID	= ((ConnectionImpl) m_connection).getSession();

        // Check if there is a security context available for this connection,
		// but not for logon/logoff.
        String			functionName		= (String) data.get("function");

        // The connection's session is copied in only when the request carries none or a blank one,
        // and never for logon or logoff. After this, flags is set to -1 for every request,
        // replacing any value the caller supplied.
        if ((connectionSessionID!=null) &&
				(!FunctionConstants.LOGON.equals(functionName)) &&
				(!FunctionConstants.LOGOFF.equals(functionName))) {
            String sessionID = (String) data.get("session-id");

            // If there was no security context supplied through the interaction, then
			// copy it from the connection context to the interaction context.
            if ((sessionID == null) || (sessionID.trim().length() == 0)) {
                data.put("session-id", connectionSessionID);
            }
        }
        // Set the flags parameter passed on to ManagerFacade.execute.
        data.put("flags", new Integer(-1));
    }

    private void prepareData(RequestRecord record) {
        MultiplexingInputStream stream = null;
        Object				data	= record.get("data");

        if (data!=null)
	        try {
		        InputStream [] inputStreams = (InputStream []) data;
    
        		stream = new MultiplexingInputStream(inputStreams);						

			} catch(ClassCastException e) {
				// Any other data (an InputStream or a File) goes on as it is.
				return;
	    }
        // The data key is always present after this step. An InputStream[] becomes one
        // MultiplexingInputStream over its streams; a missing value stays null.
        record.put("data", stream);
    }

    private String readSessionID(InputStream stream) throws IOException {
        String sessionID;

        // The stream is closed even if reading it fails.
        try {
            sessionID = StreamHelper.copyToString(stream);
        } finally {
            stream.close();
        }
        return sessionID;
    }
}
