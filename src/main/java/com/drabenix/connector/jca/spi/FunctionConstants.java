package com.drabenix.connector.jca.spi;

/**
 * This class defines constants for functions transmitted from the adapter to the manager for operation on the EIS
 *
 */
public class FunctionConstants {
	/**
	 * These strings are sent as the "function" entry of requests to the manager, so changing a
	 * value changes the request sent.
	 */
	public static final String QUERY            = "query";
	public static final String PREPARED_QUERY   = "prepared-query";
	public static final String CALLABLE_QUERY   = "callable-query";
	/**
	 * The string values differ from the constant names ("lock", "unlock"); it is the string that
	 * is sent.
	 */
	public static final String LONG_TERM_LOCK   = "lock";
	public static final String LONG_TERM_RELEASE = "unlock";
	public static final String LOGON            = "logon";
	public static final String LOGOFF           = "logoff";
	public static final String BEGIN            = "begin";
	public static final String COMMIT           = "commit";
	public static final String ROLLBACK         = "rollback";

	public static final String METADATA         = "metadata";
	public static final String TX_PARAMS        = "tx-params";

} // end FunctionConstants
