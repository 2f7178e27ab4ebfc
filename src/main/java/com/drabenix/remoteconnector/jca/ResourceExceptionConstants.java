/*
 * String error codes 0 to 4, one per exception category, in the String form that
 * ResourceException's errorCode argument takes.
 */
package com.drabenix.remoteconnector.jca;

public interface ResourceExceptionConstants {
    public static final String GENERIC_EXCEPTION          = "0";
    public static final String AUTHENTICATION_EXCEPTION   = "1";
    public static final String CONNECTION_EXCEPTION       = "2";
    public static final String EXECUTION_EXCEPTION        = "3";
    public static final String TRANSACTION_EXCEPTION      = "4";

}
