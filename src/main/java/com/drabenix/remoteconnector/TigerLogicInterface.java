/*
 * Declares the request operations a remote connector client can call, from logon and logoff
 * through reads, writes, transactions, validation, sessions, queries, property requests and
 * unlocks. Every method returns its result as a String and takes RequestOptions as its last
 * argument. The constants name the status texts, the lock modes as small integer codes and the
 * option keys.
 */
package com.drabenix.remoteconnector;

import com.drabenix.server.common.RequestOptions;

/**
 * TigerLogicInterface
 */
public interface TigerLogicInterface {

    /**
     * Status texts are lower case, unlike the upper-case OPTION_ keys below.
     */
    public static final String STATUS_ON = "on";

    public static final String STATUS_OFF = "off";

    public static final String STATUS_ONLY = "only";

    /**
     * Lock modes are consecutive codes from 0 to 5, with NO_LOCK as 0; transient and long-term
     * modes each have lock and unlock codes, and only transient also has a no-unlock code.
     */
    public static final int NO_LOCK = 0;

    public static final int TRANSIENT_LOCK = 1;

    public static final int TRANSIENT_UNLOCK = 2;

    public static final int TRANSIENT_NOUNLOCK = 3;

    public static final int LONGTERM_LOCK = 4;

    public static final int LONGTERM_UNLOCK = 5;

    /**
     * Option keys are upper case and shorter than the matching ConnectorConstants attribute names,
     * e.g. OPTION_LANGUAGE "LANG" against ATTRIBUTE_LANGUAGE "language".
     */
    public static final String OPTION_TRACE = "TRACE";

    public static final String OPTION_LANGUAGE = "LANG";

    public static final String OPTION_STATUS = "STATUS";

    public static final String OPTION_ENCODING = "ENCODING";

    public static final String OPTION_TRANSFORMATION = "TRANS";

    public static final String OPTION_VALIDATING_VERSION = "VALVERSION";


    public String logon(String location, String user, String password, String transLang, RequestOptions options);

    public String logoff(String location, String user, RequestOptions options);

    /**
     * The two read forms differ only in keyValues; delete and clear come in the same kind of pair.
     */
    public String read(String location, int recordID, RequestOptions options);

    public String read(String location, String keyValues, int recordID, RequestOptions options);

    /**
     * This insert form takes no location, unlike the one below; recordID is an int in every read,
     * insert and update form.
     */
    public String insert(String contentID, String contentData, int recordID, RequestOptions options);

    public String insert(String location, String contentID, String contentData, int recordID, RequestOptions options);

    public String delete(String location, RequestOptions options);

    public String delete(String location, String keyValues, RequestOptions options);

    public String clear(String location, RequestOptions options);

    public String clear(String location, String keyValues, RequestOptions options);

    public String update(String location, String contentData, int recordID, RequestOptions options);

    public String update(String location, String contentID, String contentData, int recordID, RequestOptions options);

    public String begin(String location, RequestOptions options);

    public String commit(String location, RequestOptions options);

    public String rollback(String location, RequestOptions options);

    /**
     * Neither validate form takes a location, only the content, an optional contentID and the
     * options.
     */
    public String validate(String contentData, RequestOptions options);

    public String validate(String contentID, String contentData, RequestOptions options);

    public String startSession(String location, RequestOptions options);

    public String stopSession(String location, RequestOptions options);

    public String query(String location, String expression, RequestOptions options);

    public String propertyRequest(String location, String propertyName, RequestOptions options);

    public String propertyRequest(String location, String propertyName, String propertyValues, RequestOptions options);

    /**
     * unlock takes a free-text command string rather than one of the int lock codes above.
     */
    public String unlock(String location, String command, RequestOptions options);

}
