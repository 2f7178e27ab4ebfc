package com.drabenix.remoteconnector.jca.cci;

/**
 * ParameterConstants defines the key used in the request record to its
 * associated values.  It also defines some of the key used in the response
 * record.
 *
 */
public interface ParameterConstants {
	/**
	 * For a request record. Value must be a String.
	 */
	String FUNCTION = "function";

	/**
	 * The SQL statement. For a request record, its value must be a String.
	 */
	String STATEMENT = "statement";

	/**
	 * For a request record. Value must be an InputStream[].
	 */
	String DATA = "data";

	/**
	 * The URI passed to acquire a lock. For a transaction request record, its
	 * value must be a String.
	 */
	String URI = "uri";

	/**
	 * The request id option.  For a request record, its value must be a String.
	 */
	String REQUEST_ID = "request-id";

	/**
	 * The session ID.
	 */
	String SESSION_ID = "session-id";

	/**
	 * The trace level.
	 */
	String TRACE_LEVEL = "trace-level";

	/**
	 * The user name.  For a logon request record, its value must be a String.
	 */
	String USER_NAME = "user-name";

	/**
	 * The user password.  For a logon request record, its value must be a
	 * String.
	 */
	String USER_PASSWORD = "user-password";

	/**
	 * The value is a Map that contains the query variables.
	 */
	String VARIABLES = "properties";

	/**
	 * The key is used to retrieve the ResultSet from the response record.
	 * For a response record, its value must be a ResultSet.
	 */
	String RESULT = "result";

	/**
	 * The language used in a query.
	 */
	String LANGUAGE = "language";

	/**
	 * The default database.  For a logon request record, its value
	 * must be a String.
	 */
	String DEFAULT_DATABASE = "user-dburi";

	/**
	 * The query options of a query request record. For a request record,
	 * its value must be a Map.
	 */
	String QUERY_OPTIONS = "query-options";

	/**
	 * These string values are the record keys themselves. InteractionImpl uses the literals
	 * "function", "session-id", "request-id" and "result", so changing the values of FUNCTION,
	 * SESSION_ID, REQUEST_ID or RESULT splits the two apart.
	 */
	String PREPARED_QUERY = "prepared-query";

	/**
	 * Key under which Query.setStatementID stores the prepared statement id as a String.
	 */
	String STATEMENT_ID = "statement-id";

	String CCI = "cci";

	String AUTO_COMMIT = "auto-commit";

	String TX_ISOLATION = "tx-isolation";
}
