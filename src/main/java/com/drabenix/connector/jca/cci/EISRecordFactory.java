/*
 * Builds request and response records for the adapter's interactions. createMappedRecord returns a
 * RequestRecord with an empty description, and indexed records are refused with
 * NotSupportedException. The helper methods create the typed RequestRecord variants for logon,
 * logoff, query and transaction requests. They also fill in the session id, lock URI or default
 * database the caller passes, so callers need not set those separately.
 */
package com.drabenix.connector.jca.cci;

import java.io.InputStream;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Factory of specific request and response records
 */
public final class EISRecordFactory implements RecordFactory {
    public final MappedRecord createMappedRecord(String recordName) throws ResourceException {
		return new RequestRecord(recordName, "");
	}

    public final IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
		throw new NotSupportedException("Indexed Record is not a supported feature.");
    }
    
    public final RequestRecord createRequestRecord(String recordName, String description) {
        return new RequestRecord(recordName, description);
    }
    
    public final ResponseRecord createResponseRecord(String recordName) {
        return new ResponseRecord(recordName);
    }

    // Helpers
    public final RequestRecord.Logon createLogonRequestRecord(String userName, String userPassword) {
        return new RequestRecord.Logon(userName, userPassword);
    }

    public final RequestRecord.Logon createLogonRequestRecord(
            String userName,
            String userPassword, 
            String dbURI) {
        RequestRecord.Logon logon = new RequestRecord.Logon(userName, userPassword);

        // The database URI is set after construction because the Logon constructor takes only the
        // credentials.
        logon.setDefaultDatabase(dbURI);
        return logon;
    }

    public final RequestRecord.Logoff createLogoffRequestRecord(String sessionID) {
        return new RequestRecord.Logoff(sessionID);
    }

    public final RequestRecord.Query createQueryRequestRecord(
            String statement,
            InputStream data,
            String sessionID) {
        // A single stream is wrapped in a one-element array so that both data overloads reach the
        // same Query constructor.
        InputStream[] inputStreams = new InputStream[] { data };
        RequestRecord.Query qrr = new RequestRecord.Query(statement, inputStreams);

        qrr.setSessionID(sessionID);
        return qrr;
    }

    public final RequestRecord.Query createQueryRequestRecord(
            String statement,
            InputStream[] data,
            String sessionID) {
        RequestRecord.Query qrr = new RequestRecord.Query(statement, data);

        qrr.setSessionID(sessionID);
        return qrr;
    }

    public final RequestRecord.Query createQueryRequestRecord(String statement, String sessionID) {
        // This variant carries no data streams, only the statement and session id.
        RequestRecord.Query qrr = new RequestRecord.Query(statement);

        qrr.setSessionID(sessionID);
        return qrr;
    }

    public final RequestRecord.Transaction createTransactionRequestRecord(String sessionID, String uri) {
        // The function to run is not stored in the record; InteractionImpl adds it from the
        // interaction spec when the record is executed.
        RequestRecord.Transaction trr = new RequestRecord.Transaction();

        trr.setSessionID(sessionID);
        trr.setLockURI(uri);
        return trr;
    }
}
