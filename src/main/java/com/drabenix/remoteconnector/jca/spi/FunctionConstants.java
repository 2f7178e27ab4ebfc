/*
 * Names the remote functions used as a request's function value; LocalTransactionImpl puts BEGIN,
 * COMMIT or ROLLBACK under the key function in its request map.
 */
package com.drabenix.remoteconnector.jca.spi;

public class FunctionConstants
{
	//-- query functions --
	public static final String QUERY				= "query";
	/**
	 * Each value is the literal string placed in the request, so changing one changes what is
	 * sent.
	 */
	public static final String PREPARED_QUERY		= "prepared-query";
	public static final String CALLABLE_QUERY		= "callable-query";

	// other functions
	public static final String LONG_TERM_LOCK 		= "lock";
	public static final String LONG_TERM_RELEASE 	= "unlock";
	public static final String LOGON				= "logon";
	public static final String LOGOFF				= "logoff";
	public static final String BEGIN				= "begin";
	public static final String COMMIT				= "commit";
	public static final String ROLLBACK				= "rollback";
	public static final String METADATA				= "metadata";
	public static final String TX_PARAMS			= "tx-params";

}
