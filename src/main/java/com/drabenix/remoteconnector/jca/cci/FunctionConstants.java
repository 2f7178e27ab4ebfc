/*
 * Function names for interactions with the data source.
 */
package com.drabenix.remoteconnector.jca.cci;

public interface FunctionConstants {

    /**
     * Several values match the EISInteractionSpec singletons, such as query, lock and logon;
     * BEGIN, COMMIT, ROLLBACK, METADATA and TX_PARAMS have no such singleton.
     */
    static final String QUERY = "query";
    static final String LONG_TERM_LOCK = "lock";
    static final String LONG_TERM_RELEASE = "unlock";
    static final String LOGON = "logon";
    static final String LOGOFF = "logoff";
    static final String BEGIN = "begin";
    static final String COMMIT = "commit";
    static final String ROLLBACK = "rollback";
    static final String METADATA = "metadata";
    static final String PREPARED_QUERY = "prepared-query";
    static final String CALLABLE_QUERY = "callable-query";
    static final String TX_PARAMS = "tx-params";
}
