/*
 * Holds the function names that InteractionImpl compares with a request's function entry. The
 * logon response is read as a session id, while the logoff, begin, commit and rollback responses
 * are drained and closed.
 */
package com.drabenix.connector.jca.cci;

/**
 * Interface encapsulating legal function names.
 */
public interface FunctionConstants {

	public static final String QUERY             = "query";
    public static final String LONG_TERM_LOCK    = "lock";
    public static final String LONG_TERM_RELEASE = "unlock";
    public static final String LOGON             = "logon";
    public static final String LOGOFF            = "logoff";
    public static final String BEGIN             = "begin";
    public static final String COMMIT            = "commit";
    public static final String ROLLBACK          = "rollback";
    public static final String METADATA          = "metadata";
    public static final String PREPARED_QUERY    = "prepared-query";
    public static final String CALLABLE_QUERY    = "callable-query";
    public static final String TX_PARAMS         = "tx-params";
}
