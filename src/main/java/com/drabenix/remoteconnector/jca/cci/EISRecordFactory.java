package com.drabenix.remoteconnector.jca.cci;

import java.io.InputStream;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * <p>The <code>EISRecordFactory</code> class is the
 * factory class for creating request and response records.</p>
 */
public final class EISRecordFactory implements RecordFactory {

    /**
     * Creates the MappedRecord requested.
     *
     * @return The MappedRecord.
     *
     * @throws ResourceException If the MappedRecord cannot be created.
     */
    public final MappedRecord createMappedRecord(String recordName) throws ResourceException {
        // A mapped record is a RequestRecord whose name is recordName and whose description is
        // empty.
        return new RequestRecord(recordName, "");
    }

    /**
     * Creates an IndexedRecord.
     *
     * @return The IndexedRecord.
     *
     * @throws ResourceException If the IndexedRecord cannot be created.
     */
    public final IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
        // Only mapped records are supported. Callers needing indexed access get
        // NotSupportedException every time.
        throw new NotSupportedException("Indexed Record is not a supported feature.");
    }


    // extension to javax.resource.cci.RecordFactory methods

    /**
     * Create a <CODE>RequestRecord</CODE> instance.
     *
     * @param name          Name of the new record
     * @param description   Describe the intent of the request record.
     */
    public final RequestRecord createRequestRecord(String name,
                                                   String description) {
        return new RequestRecord(name, description);
    }

    /**
     * Create a <CODE>ResponseRecord</CODE> instance.
     *
     * @param name          Name of the new record
     */
    public final ResponseRecord createResponseRecord(String name) {
        return new ResponseRecord(name);
    }

    /**
     * Create a <CODE>RequestRecord.Logon</CODE> instance with user
     * name and password to get a session.
     *
     * @param userName  The user name
     * @param password  The password
     */
    public final RequestRecord.Logon createLogonRequestRecord(
        String userName, String password) {
        // The logon record carries only credentials. The three-argument overload adds a default
        // database.
        return new RequestRecord.Logon(userName, password);
    }

    /**
     * Create a <CODE>RequestRecord.Logon</CODE> instance with user
     * name, password and a default database URI to get a session.
     *
     * @param userName  The user name
     * @param password  The password
     * @param dbURI     The default database URI
     */
    public final RequestRecord.Logon createLogonRequestRecord(
        String userName, String password, String dbURI) {

        RequestRecord.Logon lrr = new RequestRecord.Logon(userName, password);
        // The database URI is set after construction because the Logon constructor takes only
        // credentials.
        lrr.setDefaultDatabase(dbURI);
        return lrr;
    }

    /**
     * Create a <CODE>RequestRecord.Logoff</CODE> instance with a
     * valid session handle.
     *
     * @param sessionHandle The session handle to use for the request
     * @see EISRecordFactory#createLogonRequestRecord
     */
    public final RequestRecord.Logoff createLogoffRequestRecord(
        String sessionHandle) {
        return new RequestRecord.Logoff(sessionHandle);
    }

    /**
     * Create a <CODE>RequestRecord.Query</CODE> instance with
     * a single data stream, wrapped in an array of size 1.
     *
     * @param statement    The query string
     * @param data         A single data stream to supply arguments to the query.
     * @param sessionHandle The session handle to use for the request
     * @see EISRecordFactory#createLogonRequestRecord
     */
    public final RequestRecord.Query createQueryRequestRecord(
        String statement, InputStream data, String sessionHandle) {

        // A single stream is wrapped in a one-element array so both overloads use the array
        // constructor. A null stream still produces a one-element array holding null.
        InputStream[] isa = new InputStream[1];
        isa[0] = data;
        RequestRecord.Query qrr = new RequestRecord.Query(statement, isa);
        qrr.setSessionID(sessionHandle);
        return qrr;
    }

    /**
     * Create a <CODE>RequestRecord.Query</CODE> instance with
     * several data streams.
     *
     * @param statement    The query string
     * @param data         An array of InputStreams supplying the query arguments.
     * @param sessionHandle The session handle to use for the request
     * @see EISRecordFactory#createLogonRequestRecord
     */
    public final RequestRecord.Query createQueryRequestRecord(
        String statement, InputStream[] data, String sessionHandle) {

        // The caller's array is passed as given, and the session is set after construction.
        RequestRecord.Query qrr = new RequestRecord.Query(statement, data);
        qrr.setSessionID(sessionHandle);
        return qrr;
    }

    /**
     * Create a <CODE>RequestRecord.Query</CODE> instance
     * using a literal query string and session handle.
     *
     * @param query          The query string
     * @param sessionHandle  The session handle to use for the request
     * @see EISRecordFactory#createLogonRequestRecord
     */
    public final RequestRecord.Query createQueryRequestRecord(
        String query, String sessionHandle) {

        // A query record built from the literal string alone, with no data streams.
        RequestRecord.Query qrr = new RequestRecord.Query(query);
        qrr.setSessionID(sessionHandle);
        return qrr;
    }

    /**
     * Create a <CODE>RequestRecord.Transaction</CODE> instance
     * using a session handle and a lock URI.
     *
     * @param sessionHandle  The session handle to use for the request
     * @param lockURI        The URI to lock
     */
    public final RequestRecord.Transaction createTransactionRequestRecord(
        String sessionHandle, String lockURI) {

        // The transaction record starts empty, then receives its session and lock URI.
        RequestRecord.Transaction trr = new RequestRecord.Transaction();
        trr.setSessionID(sessionHandle);
        trr.setLockURI(lockURI);
        return trr;
    }

}
