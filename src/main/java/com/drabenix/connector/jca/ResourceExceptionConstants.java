package com.drabenix.connector.jca;

/**
 * Standardized JCA resource exception codes.
 */
public interface ResourceExceptionConstants
{
	/** Generic exception code (0 = 0x000). */
	public static final String GENERIC_EXCEPTION = "0";

	/** Authentication exception code (1 = 0x001). */
	public static final String AUTHENTICATION_EXCEPTION = "1";

	/** Connection exception code (2 = 0x002). */
	public static final String CONNECTION_EXCEPTION = "2";

	/** Execution exception code (3 = 0x003). */
	public static final String EXECUTION_EXCEPTION = "3";

	/** Transaction exception code (4 = 0x004). */
	public static final String TRANSACTION_EXCEPTION = "4";
}
