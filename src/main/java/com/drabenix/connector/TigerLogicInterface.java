package com.drabenix.connector;

import com.drabenix.server.common.RequestOptions;

/**
 * Describes behavior that is common to interactions that deal with the
 * TigerLogic server for all connectors.
 */
public interface TigerLogicInterface
{
	/**
	 * Constant used to specify an 'on' value for tracing or transactions
	 * or optional attributes.
	 */
	public static final String STATUS_ON = "on";
	
	/**
	 * Constant used to specify an 'off' value for tracing or transactions or
	 * optional attributes.
	 */
	public static final String STATUS_OFF = "off";
	
	/**
	 * Constant used to specify a mandatory value for optional attributes.
	 */
	public static final String STATUS_ONLY = "only";
	
	/**
	 * Constant used to specify a particular lock behavior during a service
	 * call.  If this constant is supplied, no lock operation will be
	 * attempted upon the entry.
	 */
	public static final int NO_LOCK = 0;
	
	/**
	 * Constant used to specify a particular lock behavior during a service
	 * call.  If this constant is supplied and the function is
	 * {@link ConnectorConstants#FUNCTION_READ}, the entry will be locked.
	 */
	public static final int TRANSIENT_LOCK = 1;
	
	/**
	 * Constant used to specify a particular lock behavior during a service
	 * call.  If this constant is supplied, the given entry will be unlocked
	 * after completion of the operation.
	 */
	public static final int TRANSIENT_UNLOCK = 2;
	
	/**
	 * Constant used to specify a particular lock behavior during a service
	 * call.  If this constant is supplied, no automatic unlocking will be
	 * performed upon completion of the operation on the entry.  This allows
	 * one to perform a read operation followed by an update while still
	 * guaranteeing that the entry is locked through both operations.
	 */
	public static final int TRANSIENT_NOUNLOCK = 3;
	
	/**
	 * Constant used to specify a long-term lock during a service call.
	 */
	public static final int LONGTERM_LOCK = 4;	
	
	/**
	 * Constant used to specify a long-term unlock during a service call.
	 */
	public static final int LONGTERM_UNLOCK = 5;
	
	/**
	 * The name of the option that specifies that profiling information for the
	 * request is desired. When requesting this option, the result will include
	 * additional information.
	 */
	public static final String OPTION_TRACE = "TRACE";

	/**
	 * The name of the option that specifies a language code for reporting
	 * messages.
	 */
	public static final String OPTION_LANGUAGE = "LANG";

	/**
	 * The name of the option that specifies the type of the session. This
	 * option is used when performing logon. The value for this option is either
	 * STATUS_ON (for sessions that allow updates) or STATUS_OFF.
	 */
	public static final String OPTION_STATUS = "STATUS";

	/**
	 * The name of the option that specifies the character encoding to use for
	 * the request. This option applies to query and update operations.
	 */
	public static final String OPTION_ENCODING = "ENCODING";

	/**
	 * The name of the option that specifies a 3L-Select transformation
	 * operation. This option applies to read, query and update operations.
	 */
	public static final String OPTION_TRANSFORMATION = "TRANS";

	/**
	 * The name of the option that specifies a secondary transformation version.
	 * This option applies to read, query and update operations.
	 */
	public static final String OPTION_VALIDATING_VERSION = "VALVERSION";
	
	/**
	 * Authenticates a user and creates a session that can be used for other
	 * operations. 
	 * 
	 * @param user_name the name of the user
	 * @param user_password the string password for the user
	 * @param language the preferred language for messages
	 * @param encoding the character encoding to use
	 * @param options a map used to affect the behavior of the request
	 * @return the information relevant to the created session
	 */
	public String logon(
		String user_name,
		String user_password,
		String language,
		String encoding,
		RequestOptions options);
	
	/**
	 * Ends a session.
	 * 
	 * @param user_name the id of the user
	 * @param session_id the id of the session to terminate
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 */
	public String logoff(
		String user_name,
		String session_id, 
		RequestOptions options);
	
	
	/**
	 * Retrieves a DOM tree from the server as a complete XML document. This
	 * interaction is non-transactional.
	 * 
	 * @param id the id of the entry to be retrieved
	 * @param readOptions the lock behavior for the read
	 * @param options a map used to affect the behavior of the request
	 * @return the results of the operation
	 */
	public String read (
		String id, 
		int readOptions, 
		RequestOptions options);
	
	
	/**
	 * Retrieves a DOM tree from the server as a complete XML document. This
	 * interaction may occur within a session.
	 * 
	 * @param id the id of the entry to be retrieved
	 * @param session_id the string id for an existing session
	 * @param lockAction the lock behavior for the read
	 * @param options a map used to affect the behavior of the request
	 * @return the results of the operation
	 */
	public String read (
		String id, 
		String session_id,
		int lockAction,  
		RequestOptions options);
	
	
	/**
	 * Inserts a DOM tree in the server as a complete XML document. This
	 * interaction is non-transactional.
	 * 
	 * @param name the name of the entry to insert
	 * @param data the DOM tree
	 * @param transient_lock the constant mode for transient lock
	 * 		  control of the operation
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the insert
	 */
	public String insert(
		String name, 
		String data, 
		int transient_lock, 
		RequestOptions options);
	
	/**
	 * Inserts a DOM tree in the server as a complete XML document. This
	 * interaction may occur within a session.
	 * 
	 * @param id the id of the entry to insert
	 * @param data the DOM tree
	 * @param session_id the string id for an existing session
	 * @param transient_lock the constant mode for transient lock
	 * 		  control of the operation
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the insert
	 */
	public String insert (
		String id, 
		String data, 
		String session_id,  
		int transient_lock, 
		RequestOptions options);
	
	
	/**
	 * Deletes a DOM tree in the server as a complete XML document. This
	 * interaction is non-transactional.
	 * 
	 * @param name the name of the entry to delete
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the delete
	 */
	public String delete(
		String name, 
		RequestOptions options);
	
	
	/**
	 * Deletes a DOM tree in the server as a complete XML document. This
	 * interaction may occur within a session.
	 * 
	 * @param name the id of the entry to delete
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the delete
	 */
	public String delete(
		String name, 
		String session_id,  
		RequestOptions options);

	
	
	/**
	 * Clears all data from a persistence provider.
	 * 
	 * @param dummy an unused value
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the clear
	 */
	public String clear(
		String dummy, 
		RequestOptions options);
	
	
	/**
	 * Clears all data from a persistence provider.
	 * 
	 * @param dummy an unused value
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the clear
	 */
	public String clear(
		String dummy,
		String session_id,
		RequestOptions options);

	
	/**
	 * Updates a DOM tree in the server as a complete XML document. This
	 * interaction is non-transactional.
	 * 
	 * @param name the name of the entry to update
	 * @param data the DOM tree
	 * @param transient_lock the constant mode for transient
	 *                lock control of the operation
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the update
	 */
	public String update(
		String name, 
		String data, 
		int transient_lock,
		RequestOptions options);
	
	
	
	/**
	 * Updates a DOM tree in the server as a complete XML document. This
	 * interaction may occur within a session.
	 * 
	 * @param name the id of the entry to update
	 * @param data the DOM tree
	 * @param session_id the string id for an existing session
	 * @param transient_lock the constant mode for transient lock
	 * 		  control of the operation
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the update
	 */
	public String update(
		String name, 
		String data, 
		String session_id, 
		int transient_lock,
		RequestOptions options);	

	
	/**
	 * Starts a transaction scope.
	 * 
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return results of the operation
	 */
	public String begin(
		String session_id, 
		RequestOptions options);
	
	
	
	/**
	 * Ends a transaction scope and commits changes.
	 * 
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return results of the operation
	 */
	public String commit(
		String session_id, 
		RequestOptions options);
	
	/**
	 * Ends a transaction scope and discards changes.
	 * 
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return results of the operation
	 */
	public String rollback(
		String session_id, 
		RequestOptions options);
	
	
	/**
	 * Validates an XML document contained in the first argument.
	 * 
	 * @param doc_content a complete XML document
	 * @param options a map used to affect the behavior of the request
	 * @return status reporting the results of the verification
	 */
	public String validate(
		String doc_content, 
		RequestOptions options);
	
	/**
	 * Validates an XML document contained in the first argument within a
	 * session.
	 * 
	 * @param doc_content a complete XML document
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request
	 * @return status reporting the results of the verification
	 */
	public String validate(
		String doc_content, 
		String session_id, 
		RequestOptions options);
	
	
	/**
	 * Creates a session and returns an XML result containing the session id.
	 * 
	 * @param dummy an unused value
	 * @param options a map used to affect the behavior of the request
	 * @return the information relevant to the created session
	 */
	public String startSession(
		String dummy, 
		RequestOptions options);
	
	/**
	 * Terminates an existing session.
	 * 
	 * @param user_name the id of the user terminating the session
	 * @param session_id the id of the session to terminate
	 * @param options a map used to affect the behavior of the terminate
	 *        request
	 * @return status reporting the results of the termination
	 */
	public String stopSession(
		String user_name, 
		String session_id, 
		RequestOptions options);
	
	
	/**
	 * Executes a query on the server.
	 * 
	 * @param qry the query
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request
	 * @return the query result
	 */
	public String query(
		String qry, 
		String session_id, 
		RequestOptions options ); 
		
	
	/**
	 * Allows users to retrieve specific property information about the
	 * managed items.
	 * 
	 * @param ph_name the name of the item to retrieve the property from (if the
	 *                property is specific to a class)
	 * @param property the property name to retrieve
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from RequestOptions
	 * @return result of the property request
	 */
	public String propertyRequest(
		String ph_name,
		String property, 
		RequestOptions options);
	
	/**
	 * Allows users to retrieve specific property information about the
	 * managed items within a session.
	 * 
	 * @param ph_name the name of the item to retrieve the property from (if the
	 *                property is specific to a class)
	 * @param property the property name to retrieve
	 * @param session_id the string id for an existing session
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from RequestOptions
	 * @return result of the property request
	 */
	public String propertyRequest(
		String ph_name,
		String property, 
		String session_id, 
		RequestOptions options);
	
	
	/**
	 * Allows users to unlock given doc ids.
	 * 
	 * @param doc_ids the ids of the documents to unlock
	 * @param dummy an unused value
	 * @param options a map used to affect the behavior of the request; the 
	 *        options must be one of the constants from {@link RequestOptions}
	 * @return status reporting the results of the unlock
	 */
	public String unlock(
		String doc_ids,
		String dummy, 
		RequestOptions options);
}
