/*
 * Holds string names for query options: most are keys built from a namespace URI, a comma and an
 * option word, while XMLSPACE, XQUERY_FLAGGER and VALIDATION_MODE are bare words.
 */
package com.drabenix.remoteconnector.jca;

/**
 * Fields in an interface are implicitly public, static and final, so implementing classes can use
 * these names unqualified.
 */
public interface QueryOptionConstants {
    static final String CHARACTER_ENCODING = "http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding";
    static final String BINARY_ENCODING = "http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding";
    static final String VALIDATION_VERSION = "http://www.rainingdata.com/TigerLogic/namespaces/tig,validation-version";
    static final String ERROR_REPORTING_LEVEL = "http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level";
    static final String XMLSPACE = "xmlspace";
    static final String XQUERY_FLAGGER = "xquery-flagger";
    static final String DECIMAL_SCALE = "http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits";
    static final String INBOUND_TRANSFORMATION="http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation";
    static final String OUTBOUND_TRANSFORMATION = "http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation";
    static final String LOGGING_LEVEL = "http://www.rainingdata.com/TigerLogic/namespaces/tig,logging";
    static final String VALIDATION_MODE = "validation-mode";
    static final String BASE_URI="http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri";

    /**
     * These four are short plain values rather than namespaced keys.
     */
    static final String HALT_ON_FATAL_ONLY = "fatal_only";
    static final String HALT_ON_ERRORS_ONLY = "errors_only";
    static final String HALT_ON_WARNINGS = "warnings";
    static final String DO_NOT_HALT = "nothing";

    /**
     * Unlike the keys above, its namespace has no tig segment before the comma.
     */
    static final String NO_RESULT = "http://www.rainingdata.com/TigerLogic/namespaces,no-result";

}
