package com.drabenix.connector.jca.spi;

/**
 * Definition of the constants for the parameter names passed to the connector.
 *
 */
public interface ParameterConstants
{
	/** Function. */
	public static final String FUNCTION = "function";
	/** Statement. */
  public static final String STATEMENT = "statement";
  /** Statement identifier. */
  public static final String STATEMENT_ID = "statement-id";
  /** Parameter data. */
  public static final String DATA = "data";
  /** URI. */
  public static final String URI = "uri";
  /** Request identifier. */
  public static final String REQUEST_ID = "request-id";
  /** Session identifier. */
  public static final String SESSION_ID = "session-id";
  /** Trace level. */
  public static final String TRACE_LEVEL = "trace-level";
  /** User name. */
  public static final String USER_NAME = "user-name";
  /** User password. */
  public static final String USER_PASSWORD = "user-password";
  /** User database Uniform Resource Identifier. */
  public static final String USER_DBURI = "user-dburi";
  /** Parameter properties. */
  public static final String PROPERTIES = "properties";
  /** Query result. */
  public static final String RESULT = "result";
	/** Language. */
  public static final String LANGUAGE = "language";
  /** Query options. */
  public static final String QUERY_OPTIONS = "query-options";
  /** Common Client Interface identifier. */
  public static final String CCI = "cci";
  /** Auto-commit. */
  public static final String AUTO_COMMIT = "auto-commit";
  /** Transaction isolation. */
  public static final String TX_ISOLATION = "tx-isolation";
  /** XA Transaction. */
  public static final String XA_TRANSACTION = "xa";
  /** Flags. */
  public static final String FLAGS = "flags";
}
