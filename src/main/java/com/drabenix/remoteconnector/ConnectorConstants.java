/*
 * Holds the connector's fixed names as string or int constants: default endpoint values, request
 * attribute names, function names, header names and XA sub-commands. Three TranslationFactory
 * lookups back the isValidAttribute, isValidFunction and isXHeader checks, and each check counts
 * any non-zero translation as a known name. The key helpers turn a name into a map key: parameter
 * keys are the name itself, context keys get a prefix, and header keys are not supported.
 */
package com.drabenix.remoteconnector;

import com.drabenix.util.common.TranslationFactory;

/**
 * ConnectorConstants
 * This class contains constant values associated with the connector.
 */


public final class ConnectorConstants {

    /**
     * JNDI name for service object
     */
    public static final String DEFAULT_JNDI_NAME = "eis/TigerLogic";

    /**
     * Default host name for remote service
     */
    public static final String DEFAULT_REMOTE_HOST_NAME = "localhost";

    /**
     * Default port number for remote service
     */
    public static final int DEFAULT_REMOTE_PORT = 3408;

    /**
     * Default listen port number
     */
    public static final int DEFAULT_LISTEN_PORT = 3409;

    /**
     * Names of the listen port, remote port and remote host settings, which pair with the DEFAULT_
     * values above.
     */
    public static final String LISTEN_PORT_NAME = "listenPort";

    public static final String REMOTE_PORT_NAME = "remotePort";

    public static final String REMOTE_HOST_NAME = "remoteHost";

    public static final String ATTRIBUTE_ENTRY_ID = "id";

    public static final String ATTRIBUTE_REQUEST_ID = "request-id";

    public static final String ATTRIBUTE_FUNCTION = "function";

    public static final String ATTRIBUTE_XDATA = "data";

    public static final String ATTRIBUTE_TRACE = "trace-level";

    /**
     * Attribute names to be used
     */
    public static final String ATTRIBUTE_USER_NAME = "user-name";

    public static final String ATTRIBUTE_USER_PASSWORD = "user-password";

    public static final String ATTRIBUTE_LANGUAGE = "language";

    public static final String ATTRIBUTE_TRANSIENT_LOCK = "lock";

    /**
     * Same text as XHEADER_ENCODING, so this attribute and that header are spelled alike.
     */
    public static final String ATTRIBUTE_ENCODING = "encoding";

    public static final String ATTRIBUTE_TRANSFORMATION = "trans";

    public static final String ATTRIBUTE_VALIDATING_VERSION = "valversion";

    /**
     * Shares the text "data" with ATTRIBUTE_XDATA, so a lookup by text cannot tell the two apart.
     */
    public static final String ATTRIBUTE_RESULT = "data";

    public static final String ATTRIBUTE_SESSION = "session-id";

    public static final String ATTRIBUTE_OPTIONS = "query-options";


    /**
     * Public, unlike the function and header lookups, so callers can translate attribute names
     * directly; isValidAttribute also uses it.
     */
    public static final TranslationFactory attributeLookup =
            TranslationFactory.getTranslation(15);

    /**
     * Function names to be used in corresponding parameters
     */
    public static final String FUNCTION_LOGON = "logon";

    public static final String FUNCTION_LOGOFF = "logoff";

    public static final String FUNCTION_QUERY = "query";

    public static final String FUNCTION_READ = "read";

    public static final String FUNCTION_INSERT = "insert";

    public static final String FUNCTION_UPDATE = "update";

    public static final String FUNCTION_DELETE = "delete";

    public static final String FUNCTION_CLEAR = "clear";

    public static final String FUNCTION_BEGIN = "begin";

    public static final String FUNCTION_COMMIT = "commit";

    public static final String FUNCTION_ROLLBACK = "rollback";

    public static final String FUNCTION_VERIFY = "verify";

    public static final String FUNCTION_VERIFYEID = "verifyeid";

    public static final String FUNCTION_PROPERTY_REQUEST = "propertyrequest";

    public static final String FUNCTION_UNLOCK = "unlock";

    public static final String FUNCTION_METADATA = "sqlmetadata";

    public static final String FUNCTION_XA = "xa";

    /**
     * Private, and used only by isValidFunction.
     */
    private static final TranslationFactory functionLookup =
            TranslationFactory.getTranslation(1);


    /**
     * XHeaderNames to be used
     */
    public static final String XHEADER_CONTENT_TYPE = "type";

    public static final String XHEADER_DESCRIPTION = "description";

    public static final String XHEADER_LENGTH = "length";

    public static final String XHEADER_WELLFORMED = "wellformed";

    public static final String XHEADER_VALID = "valid";

    public static final String XHEADER_NONXML = "nonxml";

    public static final String XHEADER_CREATED = "created";

    public static final String XHEADER_CREATEDBY = "createdby";

    public static final String XHEADER_UPDATED = "updated";

    public static final String XHEADER_UPDATEDBY = "updatedby";

    public static final String XHEADER_LLOCKBY = "llockby";

    public static final String XHEADER_AUTHOR = "author";

    public static final String XHEADER_TLOCKBY = "tlockby";

    /**
     * The string value is "level", so code that matches header names must use this text, not one
     * built from the constant's name.
     */
    public static final String XHEADER_DATATYPE = "level";

    public static final String XHEADER_FILENAME = "filename";

    public static final String XHEADER_ENCODING = "encoding";

    private static final TranslationFactory xheaderLookup =
            TranslationFactory.getTranslation(13);

    /**
     * Names of secondary parameters describing XA COMMAND FUNCTION values
     */
    public static final String XA_START = "start";

    /**
     * The XA commit and rollback values carry an xa_ prefix, so they differ from FUNCTION_COMMIT
     * "commit" and FUNCTION_ROLLBACK "rollback"; the other XA values have no prefix.
     */
    public static final String XA_COMMIT = "xa_commit";

    public static final String XA_ROLLBACK = "xa_rollback";

    public static final String XA_END = "end";

    public static final String XA_RECOVER = "recover";

    public static final String XA_GET_TIMEOUT = "getTimeout";

    public static final String XA_SET_TIMEOUT = "setTimeout";

    public static final String XA_FORGET = "forget";

    public static final String XA_PREPARE = "prepare";

    /**
     * Relies on the lookup returning 0 for names it does not know; any other code counts as valid.
     * isValidFunction and isXHeader apply the same rule.
     */
    public static final boolean isValidAttribute(String name) {
        return (0 != attributeLookup.translate(name));
    }

    public static final boolean isValidFunction(String name) {
        return (0 != functionLookup.translate(name));
    }

    public static final boolean isXHeader(String name) {
        return (0 != xheaderLookup.translate(name));
    }

    /**
     * Parameter keys are the bare name, e.g. "user-name" stays "user-name", whereas
     * createContextKey gives "context.user-name".
     */
    public static final String createParameterKey(String name) {
        return name;
    }

    /**
     * Creates a context-specific key by prefixing the name with "context.".
     */
    public static final String createContextKey(String name) {
        return "context" + "." + name;
    }

    /**
     * Always throws UnsupportedOperationException, so header keys cannot be built through this
     * class.
     */
    public static final String createXHeaderKey(String name) {
        throw new UnsupportedOperationException("Not supported.");
    }

}
