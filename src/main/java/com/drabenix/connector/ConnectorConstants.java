package com.drabenix.connector;

import com.drabenix.util.common.TranslationFactory;

/**
 * Constants for the connectors and connector extensions. The vast majority of
 * these are vocabulary terms associated with the request or reply messages. A
 * limited number are used as configuration item names or default values.
 * 
 * <p>The vocabulary terms used in the request and reply messages are 
 * case-sensitive and the values are always lower-case.</p>
 * 
 */
public final class ConnectorConstants
{
	/** Default JNDI name of the connection factory. */
	public static final String DEFAULT_JNDI_NAME = "eis/TigerLogic";
	
	/** Default remote host name to connect to. */
	public static final String DEFAULT_REMOTE_HOST_NAME = "localhost";
	
	/** Default remote host port number. */
	public static final int DEFAULT_REMOTE_PORT = 3408;
	
	/** Default listening port for outbound connectors. */
	public static final int DEFAULT_LISTEN_PORT = 3409;
	
	/** Configuration item name for listen port. */
	public static final String LISTEN_PORT_NAME = "listenPort";
	
	/** Configuration item name for default remote port. */
	public static final String REMOTE_PORT_NAME = "remotePort";
	
	/** Configuration item name for default remote host name. */
	public static final String REMOTE_HOST_NAME = "remoteHost";
	
	/**
	 * The name to use to set the value of a parameter that specifies the
	 * name or identification number for a specific query item or document in
	 * the database.  This attribute name is the same as the HTTP parameter
	 * used by TigerLogic's servlets for this same purpose.
	 */
	public static final String ATTRIBUTE_ENTRY_ID = "id";
	
	/**
	 * The name to use to set the value of a parameter that specifies a
	 * required identification key.  This attribute name is the same as the
	 * HTTP parameter used by TigerLogic's servlets for this same purpose.
	 */
	public static final String ATTRIBUTE_REQUEST_ID = "request-id";

	/**
	 * A parameter name indicating the type of function to be requested
	 * from the server. This attribute name is the same as the
	 * HTTP parameter used by TigerLogic's servlets for this same purpose.
	 */
	public static final String ATTRIBUTE_FUNCTION = "function";

	/**
	 * A parameter that specifies data for the given function.  This attribute
	 * can be the data for a new or updated document, for example.  This
	 * attribute name is the same as the HTTP parameter used by TigerLogic's
	 * servlets for this same purpose.
	 */
	public static final String ATTRIBUTE_XDATA = "data";

	/**
	 * The name to use to set the value of a parameter that specifies the
	 * level of tracing to be provided for an operation. This attribute name is
	 * the same as the HTTP parameter used by TigerLogic's servlets for this same
	 * purpose.
	 */
	public static final String ATTRIBUTE_TRACE = "trace-level";
	
	/**
	 * The name to use to set the value of a parameter that specifies the
	 * name of the user session that should be executed with.  This attribute
	 * name is the same as the HTTP parameter used by TigerLogic's servlets
	 * for this same purpose.
	 */
	public static final String ATTRIBUTE_USER_NAME = "user-name";
	
	/**
	 * The name to use to set the value of a parameter that specifies the
	 * password of the user session that should be executed with.  This attribute
	 * name is the same as the HTTP parameter used by TigerLogic's servlets
	 * for this same purpose.
	 */
	public static final String ATTRIBUTE_USER_PASSWORD = "user-password";
	
	/**
	 * The name to use to set the value of a parameter that specifies the
	 * preferred language for text messages.  This attribute name is the same
	 * as the HTTP parameter used by TigerLogic's servlets for this same purpose.
	 */
	public static final String ATTRIBUTE_LANGUAGE = "language";

	/**
	 * The name to use to set the value of a parameter that specifies the
	 * transient locking operation associated with this request. This attribute
	 * allows for finer grained control of locking than the combination of the
	 * function and request options.
	 */
	public static final String ATTRIBUTE_TRANSIENT_LOCK = "lock";

	/**
	 * The name to use to set the value of a parameter that specifies a
	 * preferred character encoding for the request.  This attribute name is
	 * the same as the HTTP parameter used by TigerLogic's servlets
	 * for this purpose.
	 */
	public static final String ATTRIBUTE_ENCODING = "encoding";

	/**
	 * The name to use to set the value of a parameter that specifies a
	 * possible 3L to 2L Transformation function to be applied.  This attribute
	 * name is the same as the HTTP parameter used by TigerLogic's servlets
	 * for this purpose.
	 */
	public static final String ATTRIBUTE_TRANSFORMATION = "trans";

	/**
	 * The name to use to set the value of a parameter that specifies a
	 * specific validating schema version to be used for this request.
	 * This is used for possibly locating such schemas in a dynamic library.
	 * This attribute name is the same as the HTTP parameter used by TigerLogic's
	 * servlets for this purpose.
	 */
	public static final String ATTRIBUTE_VALIDATING_VERSION = "valversion";

	/** The request property used to tag result data. */
	public static final String ATTRIBUTE_RESULT = "data";

	/** The request property used to tag session ids. */
	public static final String ATTRIBUTE_SESSION = "session-id";

	/** The request property used to tag request options. */
	public static final String ATTRIBUTE_OPTIONS = "query-options";

	/** Translator for attribute names. */
	public static final TranslationFactory attributeLookup =
		TranslationFactory.getTranslation(15);
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a logon request.
	 */
	public static final String FUNCTION_LOGON = "logon";
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a logoff request.
	 */
	public static final String FUNCTION_LOGOFF = "logoff";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a query.
	 */
	public static final String FUNCTION_QUERY = "query";
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a read.
	 */
	public static final String FUNCTION_READ = "read";
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform an insert.
	 */
	public static final String FUNCTION_INSERT = "insert";
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform an update.
	 */
	public static final String FUNCTION_UPDATE = "update";
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a delete.
	 */
	public static final String FUNCTION_DELETE = "delete";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a clear.
	 */
	public static final String FUNCTION_CLEAR = "clear";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a transaction begin.
	 */
	public static final String FUNCTION_BEGIN = "begin";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a transaction commit.
	 */
	public static final String FUNCTION_COMMIT = "commit";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a transaction rollback.
	 */
	public static final String FUNCTION_ROLLBACK = "rollback";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform an xml schema validation operation.
	 */
	public static final String FUNCTION_VERIFY = "verify";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform an xml schema validation operation.
	 */
	public static final String FUNCTION_VERIFYEID = "verifyeid";
	
	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform a property request.
	 */
	public static final String FUNCTION_PROPERTY_REQUEST = "propertyrequest";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform an unlock operation.
	 */
	public static final String FUNCTION_UNLOCK = "unlock";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform connector metadata information retrieval operation.
	 */
	public static final String FUNCTION_METADATA = "sqlmetadata";

	/**
	 * The value that can be used for the ATTRIBUTE_FUNCTION parameter to
	 * perform an XA operation.
	 */
	public static final String FUNCTION_XA = "xa";
	
	/** Translation factory used to decode function names. */
	private static final TranslationFactory functionLookup;
		
	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_CONTENT_TYPE = "type";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_DESCRIPTION = "description";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_LENGTH = "length";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_WELLFORMED = "wellformed";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_VALID = "valid";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_NONXML = "nonxml";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_CREATED = "created";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_CREATEDBY = "createdby";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_UPDATED = "updated";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_UPDATEDBY = "updatedby";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_LLOCKBY = "llockby";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_AUTHOR = "author";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_TLOCKBY = "tlockby";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_DATATYPE = "level";

	/** Used for headers sent from outside the connector. */
	public static final String XHEADER_FILENAME = "filename";
	
	/** Used to indicate the encoding used. */
	public static final String XHEADER_ENCODING = "encoding";
	
	/** Translation factory used to decode X-header names. */
	private static final TranslationFactory xheaderLookup =
		TranslationFactory.getTranslation(13);

	/** String value used to indicate an XA_START request. */
	public static final String XA_START = "start";
	
	/** String value used to indicate an XA_COMMIT request. */
	public static final String XA_COMMIT = "xa_commit";
	
	/** String value used to indicate an XA_ROLLBACK request. */
	public static final String XA_ROLLBACK = "xa_rollback";

	/** String value used to indicate an XA_END request. */
	public static final String XA_END = "end";
	
	/** String value used to indicate an XA_RECOVER request. */
	public static final String XA_RECOVER = "recover";
	
	/** String value used to indicate an XA_GET_TIMEOUT request. */
	public static final String XA_GET_TIMEOUT = "getTimeout";
	
	/** String value used to indicate an XA_SET_TIMEOUT request. */
	public static final String XA_SET_TIMEOUT = "setTimeout";
	
	/** String value used to indicate an XA_FORGET request. */
	public static final String XA_FORGET = "forget";
	
	/** String value used to indicate an XA_PREPARE request. */
	public static final String XA_PREPARE = "prepare";

	/**
	 * Static initializers run in textual order, so this block runs after every field initializer
	 * above, including those of attributeLookup and xheaderLookup. functionLookup is final with no
	 * initializer, so it must be assigned exactly once here. A second assignment, or one moved
	 * into a method, will not compile.
	 */
	static
	{
		// isValidFunction reads this field, and class initialization sets it before any static
		// method can run.
		functionLookup = TranslationFactory.getTranslation(1);
	}
	
	/**
	 * Method isValidAttribute.
	 * @param attribute Value to test.
	 * @return True if the input is a valid attribute name for an entry set.
	 */
	public static final boolean isValidAttribute(String attribute)
	{
		// Only a non-zero translation counts as valid, and zero is treated as an unknown name. The
		// numeric code itself is discarded, so all valid names look the same to the caller.
		// attributeLookup is public, so other code that translates attribute names uses this same
		// table.
		return 0 != attributeLookup.translate(attribute);
	}

	/**
	 * Method isValidFunction.
	 * @param function Value to test.
	 * @return True if the input is a valid function name identifier.
	 */
	public static final boolean isValidFunction(String function)
	{
		// Same rule as isValidAttribute, checked against the function table: a non-zero code means
		// a recognised function value and zero means an unknown one.
		return 0 != functionLookup.translate(function);
	}

	/**
	 * Method isXHeader.
	 * @param xheader Value to test.
	 * @return True if the input is a valid X-header name.
	 */
	public static final boolean isXHeader(String xheader)
	{
		// Same rule again, checked against the X-header table.
		return 0 != xheaderLookup.translate(xheader);
	}
	
	/**
	 * Converts the input parameter name into a key suitable for
	 * storing attributes to be passed into apply operations.
	 * @param key The name of the input parameter.
	 * @return The key for storing the parameter, which is the name itself.
	 */
	public static final String createParameterKey(String key)
	{
		// Parameters are stored under their bare names, so the key is the very string passed in,
		// and a null name comes back as null. Context keys below get a prefix, which keeps the two
		// kinds of key apart.
		return key;
	}
	
	/**
	 * Converts the input parameter name into a key suitable for
	 * storing attributes to be passed into the connection in
	 * between different apply operations.
	 * @param key The name of the connection attribute.
	 * @return The key for storing the connection attribute.
	 */
	public static final String createContextKey(String key)
	{
		// The "context." prefix keeps connection attributes that live between apply operations
		// apart from per-apply parameters stored under bare names. For example, "user-name"
		// becomes "context.user-name". The two can collide only if a parameter name itself starts
		// with "context.". A null key is appended as the text "null", giving "context.null".
		return new StringBuffer("context.").append(key).toString();
	}
	
	/**
	 * X-header keys are not supported.
	 * @param key The name of the X-header.
	 * @return Never returns normally.
	 * @throws UnsupportedOperationException always.
	 */
	public static final String createXHeaderKey(String key)
	{
		// X-headers have no storage key. The argument is ignored and every call throws, null
		// included. Recognising an X-header name is left to isXHeader.
		throw new UnsupportedOperationException("Not supported.");
	}
}
