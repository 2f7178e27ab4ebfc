/*
 * String keys shared by request and response records; each constant's value, not its name, is the
 * map key that ends up in a record.
 */
package com.drabenix.connector.jca.cci;

/**
 * Parameter names used as keys in request and response records.
 */
public interface ParameterConstants {
    String FUNCTION = "function";
    String STATEMENT = "statement";
    String DATA = "data";
    String URI = "uri";
    String REQUEST_ID = "request-id";
    String SESSION_ID = "session-id";
    String TRACE_LEVEL = "trace-level";
    String USER_NAME = "user-name";
    String USER_PASSWORD = "user-password";

    /**
     * The key text is "properties", not "variables"; Query.setVariable keeps its nested variable
     * map under this key.
     */
    String VARIABLES = "properties";
    String RESULT = "result";
    String LANGUAGE = "language";
    /**
     * Logon.setDefaultDatabase writes this same "user-dburi" text as a literal.
     */
    String DEFAULT_DATABASE = "user-dburi";
    String QUERY_OPTIONS = "query-options";
    String PREPARED_QUERY = "prepared-query";
    String STATEMENT_ID = "statement-id";
    String FLAGS = "flags";
    String CCI = "cci";

    String AUTO_COMMIT = "auto-commit";
    String TX_ISOLATION = "tx-isolation";
}
