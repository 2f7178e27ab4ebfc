package com.drabenix.remoteconnector.jca.cci;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.cci.MappedRecord;

/**
 * Represents a request record.  Its internal elements are categorized
 * according to the actual type of request assigned to the record.  The four
 * types supported are <code>Logon</code> (login), <code>Logoff</code> (log off), 
 * <code>Query</code> (query and manipulate the database) and
 * <code>Transaction</code>.
 *
 * There is no protection against using a Logon record for a transaction request.
 */
public class RequestRecord extends HashMap implements MappedRecord {
	/**
	 * These names only label the record. InteractionImpl takes the function from the interaction
	 * spec, not from the record name.
	 */
	private static final String LOGON = "logon";
	private static final String LOGOFF = "logoff";
	private static final String TRANSACTION = "transaction";
	private static final String QUERY = "query";

	private static final String QUERY_DESCRIPTION = "A query request record.";
	private static final String TRANSACTION_DESCRIPTION = "A transaction request record.";
	private static final String LOGON_DESCRIPTION = "A logon request record.";
	private static final String LOGOFF_DESCRIPTION = "A logoff request record.";

	private String m_recordName;
	private String m_description;

	/**
	 * Name and description stay null until set.
	 */
	public RequestRecord() {}

	public RequestRecord( final String name, final String description ) {
		m_recordName = name;
		m_description = description;
	}

	/**
	 * Original JCA documentation:<br>
	 * Get the record name of the Record.
	 *
	 * @return String Name of the Record.
	 */
	public String getRecordName() {
		return m_recordName;
	}

	/**
	 * Original JCA documentation:<br>
	 * Set a name of the Record.
	 *
	 * @param name
	 *		  The name of the Record.
	 */
	public void setRecordName( String name ) { 
		m_recordName = name; 
	}

	public void setRecordShortDescription( String description ) {
		m_description = description;
	}

	public String getRecordShortDescription() {  
		return m_description; 
	}

	/**
	 * Sets the session id to be used for interaction.  This is not necessary
	 * to set for RequestRecord used with a <code>Logon</code> interaction.
	 *
	 * <p>The value parameter must be a String.
	 *
	 * <p>The default value is the current Connection's session id.
	 *
	 * <p>The key associated with the value in the record is 
	 *    <code>session-id</code>.
	 *
	 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#SESSION_ID
	 */
	public void setSessionID( String sessionID ) {
		// If this is left unset or blank, InteractionImpl fills it from the connection's session,
		// except for logon and logoff functions.
		put( ParameterConstants.SESSION_ID, sessionID );
	}

	/**
	 * Returns the session id to be used for interaction.
	 *
	 * @return the session id
	 */
	public String getSessionID() {
		return (String) get( ParameterConstants.SESSION_ID );
	}

	/**
	 * An optional request id that is returned with the result set of the
	 * request.  No type checking is done on the argument.
	 *
	 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#REQUEST_ID
	 */
	public void setRequestID( String requestID ) {
		// InteractionImpl copies this value unchanged into the ResultSet and the response record.
		put( ParameterConstants.REQUEST_ID, requestID );
	}

	/**
	 * Returns the optional request id.
	 *
	 * @return the request id as a String
	 */
	public String getRequestID() {
		return (String) get( ParameterConstants.REQUEST_ID );
	}

	/**
	 * A login request record.
	 */
	public static class Logon extends RequestRecord {
		public Logon() {
			setRecordName( LOGON );
			setRecordShortDescription( LOGON_DESCRIPTION );
		}

        /**
         * Sets the properties necessary to create a login request record.  Note
         * that neither the username nor password is checked for null.
         *
         * @param username the username
         * @param password the password
         */
        public Logon( String username, String password ) {
        	this();
        	setCredentials( username, password );
        }

        /**
         * Sets the credentials for a login request record.  Note that neither 
         * the username nor password is checked for null.
         *
         * @param username the username
         * @param password the password
         */
        public void setCredentials( String username, String password ) {
        	put( ParameterConstants.USER_NAME, username );
        	put( ParameterConstants.USER_PASSWORD, password );
        }

        /**
         * The user name.
         *
         * <p>The value parameter must be a String.
         *
         * <p>The key associated with the value in the record is 
         *    <code>user-name</code>.
         *
         * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#USER_NAME
         */
        public String getUserName() {
            return (String) get( ParameterConstants.USER_NAME );
        }

        /**
         * The user password.
         *
         * <p>The value parameter must be a String.
         *
		 * <p>The key associated with the value in the record is 
		 *    <code>user-password</code>.
         *
         * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#USER_PASSWORD
         */
        public String getUserPassword() {
			return (String) get( ParameterConstants.USER_PASSWORD );
        }

		/**
		 * The default database.
		 *
		 * <p>The value parameter must be a String.
		 *
	     * <p>The key associated with the value in the record is 
	     *    <code>user-dburi</code>.
	     *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#DEFAULT_DATABASE
		 */
		public void setDefaultDatabase( String defaultDatabase ) {
			put( ParameterConstants.DEFAULT_DATABASE, defaultDatabase );
		}

        /**
         * The user database.
         *
         * <p>The value parameter must be a String.
         *
         * <p>The key associated with the value in the record is 
         *    <code>user-dburi</code>.
         *
         * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#DEFAULT_DATABASE
         */
        public String getDefaultDatabase() {
        	return (String) get( ParameterConstants.DEFAULT_DATABASE );
        }
	}

	/**
	 * A logoff request record.
	 */
	public static class Logoff extends RequestRecord {
		/**
		 * For a "logoff" function, InteractionImpl does not promote the connection's session, so
		 * the id set here is what is sent, null included.
		 */
		public Logoff() {
			super( LOGOFF, LOGOFF_DESCRIPTION );
		}

        /**
		 * Sets the properties necessary to create a logoff request record.
		 * Note that the sessionID is not checked for null.
		 *
         * @param sessionID the session to log off
         */
        public Logoff( String sessionID ) {
        	this();
        	setSessionID( sessionID );
        }

        /**
         * Sets the session id of the <code>Logoff</code> request.
         *
         * @param sessionID the session id
         */
        public void setSessionID( String sessionID ) {
        	put( ParameterConstants.SESSION_ID, sessionID );
        }

		/**
		 * Returns the session id to be terminated.
		 *
		 * @return the sessionID
		 */
        public String getSessionID() {
        	return (String) get( ParameterConstants.SESSION_ID );
        }
	}

	/**
	 * A query request record.  This is a generic request to execute SQL.
	 */
	public static class Query extends RequestRecord {
		/**
		 * Each variable is stored under its name as an Object[3]: index 0 holds the name, 1 the
		 * type and 2 the value. For example, setVariable("x", "int", "5") maps "x" to {"x", "int",
		 * "5"} inside the "properties" map.
		 */
		private static final int TYPE_POSITION = 1;
		private static final int VALUE_POSITION = 2;
	
		public Query() {
			super( QUERY, QUERY_DESCRIPTION );
		}
	
		/**
		 * Sets the properties necessary to create a query request record.
		 *
		 * @param statement the SQL statement
		 */
		public Query( String statement ) {
			this();
			setStatement( statement );
		}

		public Query( String statement, InputStream data ) {
			this();
			setStatement( statement );
			setData( data );
		}

		public Query( String statement, InputStream[] data ) {
			this();
			setStatement( statement );
			setData( data );
		}
	
		/**
		 * Sets a query input variable.
		 *
		 * @param qname the name of the variable
		 * @param qtype the type of the variable
		 * @param qvalue the value of the variable
		 */
		public void setVariable( String qname, String qtype, String qvalue ) {
			Object[] variable = { qname, qtype, qvalue };
			// The variables map is created on first use. Setting the same name again replaces the
			// earlier entry.
			Map variables = (Map) get( ParameterConstants.VARIABLES );
	
			if ( variables == null ) 
			{
				variables = new HashMap();
				put( ParameterConstants.VARIABLES, variables );
			}
	
			variables.put( qname, variable );
		}
	
		/**
		 * Returns the type of a query input variable.
		 *
		 * @param name the name of a query input variable
		 *
		 * @return the type of the variable, or null if it is not set
		 */
		public String getVariableType( String name ) {
			String variableType;
			Map variablesMap = (Map) get( ParameterConstants.VARIABLES );

			if ( variablesMap != null ) {
				// Entries must be the Object[3] written by setVariable; anything else placed under
				// the name fails the cast.
				Object[] variable = (Object[]) variablesMap.get( name );
			
				if ( variable != null ) {
					variableType = (String) variable[TYPE_POSITION];
				}
				else { 
					variableType = null;
				}
			}
			else {
				variableType = null;
			}

			return variableType;
		}

		public String getVariableValue( String name ) {
			String variableValue;
			Map variablesMap = (Map) get( ParameterConstants.VARIABLES );

			if ( variablesMap != null ) {
				Object[] variable = (Object[]) variablesMap.get( name );

				if ( variable != null ) {
					variableValue = (String) variable[VALUE_POSITION];
				}
				else {
					variableValue = null;
				}
			}
			else {
				variableValue = null;
			}

			return variableValue;
		}
	
		/**
		 * Returns a Set of variable name instances found in this query.  Each is
		 * implemented as a String.
		 *
		 * @return the name of all variables
		 */
		public Set getVariableNames() {
			Map variablesMap = (Map) get( ParameterConstants.VARIABLES );

			if ( variablesMap == null ) {
				// The empty set is immutable. Otherwise the returned key set is a live view, so
				// removing a name from it removes that variable.
				return Collections.EMPTY_SET;
			}

			return variablesMap.keySet();
		}
	
		/**
		 * Clears all variables from this request.
		 */
		public void clearVariables() {
			Map variablesMap = (Map) get( ParameterConstants.VARIABLES );

			if ( variablesMap != null ) {
				// An empty map stays under the key rather than being removed.
				variablesMap.clear();
			}
		}

		/**
		 * All query options packed in a Map.  This call will clobber all
		 * previous options set.
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#QUERY_OPTIONS
		 */
		public void setQueryOptions( Map queryOptions ) {
			// Stores the map itself, so later changes to it show in the request. Passing null
			// leaves the key present with a null value.
			put( ParameterConstants.QUERY_OPTIONS, queryOptions );
		}

		/**
		 * Returns all query options packed in a Map.
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#QUERY_OPTIONS
		 */
		public Map getQueryOptions() {
			return (Map) get( ParameterConstants.QUERY_OPTIONS );
		}
	
		/**
		 * Set a specific query option.
		 *
		 * @param queryOption the option to be set
		 * @param value the value of the option
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#QUERY_OPTIONS
		 */
		public void setQueryOption( String queryOption, String value ) {
			// Writes into the existing map, which may be one the caller passed to setQueryOptions.
			// Setting the no-result option to "true" makes InteractionImpl drain and close the
			// response stream.
			Map queryOptionsMap = (Map) get( ParameterConstants.QUERY_OPTIONS );

			if ( queryOptionsMap == null ) {
				queryOptionsMap = new HashMap();
				put( ParameterConstants.QUERY_OPTIONS, queryOptionsMap );
			}

			queryOptionsMap.put( queryOption, value );
		}

		/**
		 * Sets the statementID.  This is internal and should not be accessed.
		 *
		 * @param statementID the ID of the prepared statement
		 */
		public final void setStatementID( String statementID ) {
			put( ParameterConstants.STATEMENT_ID, statementID );
		}

		/**
		 * Gets the statementID.  This is not used by external
		 * clients.
		 *
		 * @return the ID of the prepared statement
		 */
		final public String getStatementID() {
			return (String) get( ParameterConstants.STATEMENT_ID );
		}

		/**
		 * The SQL statement associated with this request record.
		 *
		 * @param statement the SQL commands
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#STATEMENT
		 */
		public void setStatement( String statement ) {
			put( ParameterConstants.STATEMENT, statement );
		}
	
		/**
		 * Returns the commands associated with this request.
		 *
		 * @return the commands
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#STATEMENT
		 */
		public String getStatement() {
			return (String) get( ParameterConstants.STATEMENT );
		}
	
		/**
		 * Sets an InputStream to be used for the query data (i.e., a
		 * LOAD or MERGE FROM).  Note that only one piece of data can be
		 * set through this method.
		 *
		 * @param data the data for the query
		 */
		public void setData( InputStream data ) {
			// Wrapped in a one-element array, the type that DATA documents.
			put( ParameterConstants.DATA, new InputStream[] { data } );
		}
	
		/**
		 * Sets an InputStream[] to be used for the query data (i.e., a
		 * LOAD or MERGE FROM).
		 *
		 * @param data an array of multiple data source for the query
		 */
		public void setData( InputStream[] data ) {
			// Replaces any earlier data; the array is stored as given.
			put( ParameterConstants.DATA, data );
		}
	
		/**
		 * The query data.
		 *
		 * @return an InputStream[] to be used as the query data
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#DATA
		 */
		public InputStream[] getData() {
			// InteractionImpl rewrites DATA only in its own copy of the record, so this still
			// returns the array after execute.
			return (InputStream[]) get( ParameterConstants.DATA );
		}

		/**
		 * Set the session id for the user.
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#SESSION_ID
		 */
		public void setSessionID( long sessionID ) {
			put( ParameterConstants.SESSION_ID, String.valueOf( sessionID ) );
		}

		/**
		 * Get the session id of the connection object associated with this
		 * request record.
		 *
		 * @return the session id of the Connection
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#SESSION_ID
		 */
		public String getSessionID() {
			return (String) get( ParameterConstants.SESSION_ID );
		}
	}

	/**
	 * A transaction request record.
	 */
	public static class Transaction extends RequestRecord {
		/**
		 * InteractionImpl does not fill in the lock URI, so it is sent only if it is set here.
		 */
		public Transaction() {
			super( TRANSACTION, TRANSACTION_DESCRIPTION );
		}
	
		/**
		 * Sets the properties necessary to create a server-side transaction
		 * request record.  Note that neither the sessionID nor the uri is
		 * checked for null.
		 *
		 * @param sessionID the session to be used for transaction isolation
		 * @param uri that is to be locked on the server
		 */
		public Transaction( String sessionID, String uri )
		{
			this();
			setSessionID( sessionID );
			setLockURI( uri );
		}
	
		/**
		 * Sets the URI for an acquire lock request.
		 *
		 * @param uri the document to be locked for this transaction
		 *
		 * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#URI
		 */
         public void setLockURI( String uri ) {
        	put( ParameterConstants.URI, uri );
        }

        /**
         * Returns the URI that is to be locked by this transaction.
         *
         * @return the URI
         *
         * @see com.drabenix.remoteconnector.jca.cci.ParameterConstants#URI
         */
		public String getLockURI() {
			return (String) get( ParameterConstants.URI );
		}
	}
}
