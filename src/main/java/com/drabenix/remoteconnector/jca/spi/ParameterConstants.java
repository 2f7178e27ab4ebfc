/*
 * Declares string constants naming parameters such as function, statement, session, user
 * credentials and transaction settings; a class that implements the interface can use them as
 * unqualified names.
 */
package com.drabenix.remoteconnector.jca.spi;

/**
 * Only constants are declared, so implementing it adds no methods, and changing a value changes
 * the key text everywhere that constant is used.
 */
public interface ParameterConstants {
    public static final String FUNCTION = "function";
    public static final String STATEMENT = "statement";
    public static final String STATEMENT_ID = "statement-id";
    public static final String DATA = "data";
    public static final String URI = "uri";
    public static final String REQUEST_ID = "request-id";
    public static final String SESSION_ID = "session-id";
    public static final String TRACE_LEVEL = "trace-level";
    public static final String USER_NAME = "user-name";
    public static final String USER_PASSWORD = "user-password";
    public static final String USER_DBURI = "user-dburi";
    public static final String PROPERTIES = "properties";
    public static final String RESULT = "result";
    public static final String LANGUAGE = "language";
    public static final String QUERY_OPTIONS = "query-options";
    public static final String CCI = "cci";
    public static final String AUTO_COMMIT = "auto-commit";
    public static final String TX_ISOLATION = "tx-isolation";
}
