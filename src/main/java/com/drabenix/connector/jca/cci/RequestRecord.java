/*
 * Request records for the connector, each a raw HashMap whose entries are the request parameters.
 * The nested Logon, Logoff, Query and Transaction classes set their record name and description
 * when built, then store each parameter as an entry under a string key. Some keys are imported
 * from ParameterConstants and others are written as literals with the same text, so both paths
 * reach the same entry. Query also keeps two nested maps, one for variables and one for query
 * options, and creates each the first time it is written.
 */
package com.drabenix.connector.jca.cci;

import static com.drabenix.connector.jca.cci.ParameterConstants.DATA;
import static com.drabenix.connector.jca.cci.ParameterConstants.QUERY_OPTIONS;
import static com.drabenix.connector.jca.cci.ParameterConstants.STATEMENT;
import static com.drabenix.connector.jca.cci.ParameterConstants.STATEMENT_ID;
import static com.drabenix.connector.jca.cci.ParameterConstants.VARIABLES;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.cci.MappedRecord;

/**
 * <p>RequestRecord extends a HashMap in order to support a Input-Output
 * InteractionSpec using Key-Value pairs.</p>
 *
 * <p>Nested classes are defined for additional documentation of required
 * parameters for each request type.</p>
 */
public class RequestRecord
    extends HashMap
    implements MappedRecord
{
    /**
     * These become the record names of the nested request types, set in their no-argument
     * constructors.
     */
    private static final String LOGON = "logon";
    private static final String LOGOFF = "logoff";
    private static final String TRANSACTION = "transaction";
    private static final String QUERY = "query";

    private static final String QUERY_DESCRIPTION      = "A query request record.";
    private static final String TRANSACTION_DESCRIPTION = "A transaction request record.";
    private static final String LOGON_DESCRIPTION       = "A logon request record.";
    private static final String LOGOFF_DESCRIPTION      = "A logoff request record.";

    /**
     * Name and description live in fields, not in the map, so the inherited HashMap equals,
     * hashCode and toString ignore them.
     */
    private String m_recordName;
    private String m_description;
  
    /**
     * Leaves name and description null until the setters are called.
     */
    public RequestRecord() {
        // JUST A HashMap OBJECT
    }

    public RequestRecord(String name, String description) {
        m_recordName = name;
        m_description = description;
    }

//    MappedRecord methods of this class
    public String getRecordName() {
        return m_recordName;
    }

    public void setRecordName(String name) {
        m_recordName = name;
    }

    public void setRecordShortDescription(String description) {
        m_description = description;
    }

    public String getRecordShortDescription() {
        return m_description;
    }

	/**
     * Set the sessionID.
     */

	public void setSessionID(String sessionID) {
		// The literal matches ParameterConstants.SESSION_ID. A second call replaces the first
		// value, and HashMap accepts null, so passing null stores a null entry.
		this.put("session-id", sessionID);
    }

	/**
     * @return a String sessionID;
     */
    public String getSessionID() {
    	// A non-String value under this key fails the cast with ClassCastException.
    	return (String)get("session-id");
    }

	/**
     * Set the requestID.
     */
    public void setRequestID(String requestID) {
        this.put("request-id", requestID);
    }

    /**
     * @return a String requestID;
     */
     public String getRequestID() {
        return (String)get("request-id");
     }

/*
 *  Logon Request class.
 */

	/**
     * Logon must include userName and userPassword.
     */
     public static class Logon
        extends RequestRecord
    {
        /**
         * Uses the setters rather than the two-argument super constructor; the resulting state is
         * the same as with the other request types.
         */
        public Logon() {
            setRecordName(LOGON);
            setRecordShortDescription(LOGON_DESCRIPTION);
        }

        /**
         * Calls this() first so the name and description are set before the credentials are
         * stored.
         */
        public Logon(String userName, String userPassword) {
            this();
            setCredentials(userName, userPassword);
        }
    
	/**
     * @param userName
     * @param userPassword
     */
    public void setCredentials(String userName, String userPassword) {
        // Both keys are written on every call, so a null argument overwrites an earlier value with
        // null.
        this.put("user-name", userName);
        this.put("user-password", userPassword);
    }
    
	/**
     * @return String user-name
     */
    public String getUserName() {
        return (String)get("user-name");
    }
    
    /**
     * @return String user-password
     */
    public String getUserPassword() {
        return (String)get("user-password");
    }
    
	/**
     * @param defaultDatabase
     */
    public void setDefaultDatabase(String defaultDatabase) {
        // "user-dburi" is the text of ParameterConstants.DEFAULT_DATABASE.
        this.put("user-dburi", defaultDatabase);
    }

    /**
     * @return defaultDatabase
     */
     public String getDefaultDatabase() {
    	 return (String)get("user-dburi");
    }
    
    }

/*
 * Logoff Request class
 */

    public static class Logoff
        extends RequestRecord
    {
      public Logoff() {
          super(LOGOFF, LOGOFF_DESCRIPTION);
        }
    
        /**
         * Constructor.
         * @param sessionID
         */
        public Logoff(String sessionID) {
            // Calls this() first, then stores the session id under "session-id".
            this();
            setSessionID(sessionID);
        }
        
        /**
         * @param sessionID
         */
        public void setSessionID(String sessionID) {
            // Writes the same key as the inherited setter, so the getters of either class read
            // this entry.
            this.put("session-id", sessionID);
        }
        
        /**
         * @return sessionID
         */
        public String getSessionID() {
            return (String)get("session-id");
        }
    }

/*
 * Query Request class
 */

    public static class Query
        extends RequestRecord
    {
        /**
         * Indices into the {name, type, value} array built by setVariable; index 0 holds the name.
         */
        private static final int TYPE_POSITION = 1;
        private static final int VALUE_POSITION = 2;
    
        public Query() {
            super(QUERY, QUERY_DESCRIPTION);
        }
    
        public Query(String statement) {
            this();
            setStatement(statement);
        }
    
        /**
         * The single stream goes through setData(InputStream), which wraps it in a one-element
         * array.
         */
        public Query(String statement, InputStream data) {
            this();
            setStatement(statement);
            setData(data);
        }
    
        public Query(String statement, InputStream[] data) {
            this();
            setStatement(statement);
            setData(data);
        }

	/**
     * @param qname
     * @param qtype
     * @param qvalue
     */
    public void setVariable(
            String qname,
            String qtype,
            String qvalue) {
            
            // For example, setVariable("x", "int", "5") stores {"x", "int", "5"} under key "x"; a
            // later call with the same name replaces it.
            Object[] variable = new Object[] {qname, qtype, qvalue};
    
            // The variable map is created on first use; if a non-Map was put under "properties",
            // this cast throws ClassCastException.
            Map variables = (Map)get(VARIABLES);
    
            if (variables == null) {
                variables = new HashMap();
                this.put(VARIABLES, variables);
            }
    
            variables.put(qname, variable);
     }
    
    /**
     * @param name
     * @return value type
     */
     public String getVariableType(String name) {
    	 // Returns null when no variable map exists or the name is unknown.
    	 String variableType = null;
    	 Map variablesMap = (Map) this.get(VARIABLES);
    	 if (variablesMap != null) {
    		 Object[] variable = (Object[]) variablesMap.get(name);
    		 if (variable != null) {
    			 variableType = (String) variable[TYPE_POSITION];
    		 }
    	 }
    	 return variableType;
       }
    
       /**
        * @param name
        * @return value
        */
        public String getVariableValue(String name) {
        	// Returns null when no variable map exists or the name is unknown.
        	String variableValue = null;
        	Map variablesMap = (Map) this.get(VARIABLES);
        	if (variablesMap != null) {
        		Object[] variable = (Object[]) variablesMap.get(name);
        		if (variable != null) {
        			variableValue = (String) variable[VALUE_POSITION];
        		}
        	}
        	return variableValue;
        }
    
        /**
         * @return Set variable-names
         */
        public Set getVariableNames() {
        	// Creates an empty map if none exists, so the returned set is never null; it is the
        	// map's key-set view, so removing a name from it removes that variable.
        	if ((Map) this.get(VARIABLES) == null) {
        		this.put(VARIABLES, new HashMap());
        	}
        	return ((Map) this.get(VARIABLES)).keySet();
        }
    
        /**
         * Empties the map but keeps its entry, so getVariableNames afterwards returns an empty
         * set.
         */
        public void clearVariables() {
        	if ((Map) this.get(VARIABLES) != null) {
        		((Map)this.get(VARIABLES)).clear();
		    }
        }
    
        /**
         * Stores the caller's map itself, so later setQueryOption calls write into that same map;
         * passing null makes the next setQueryOption create a new one.
         */
        public void setQueryOptions(Map queryOptions) {
        	this.put(QUERY_OPTIONS, queryOptions);
        }
    
        public Map getQueryOptions() {
        	return (Map)this.get(QUERY_OPTIONS);
        }
    
        /**
         * @param queryOption
         * @param value
         */
        public void setQueryOption(String queryOption, String value) {
           // Creates the options map on first use, as setVariable does for variables.
           Map queryOptionsMap = (Map)this.get(QUERY_OPTIONS);
          
        	if (queryOptionsMap == null) {
                queryOptionsMap = new HashMap();
                this.put(QUERY_OPTIONS, queryOptionsMap);
            }
        	queryOptionsMap.put(queryOption, value);
        }

       /**
        * @param statementID
        */
        public final void setStatementID(String statementID) {
            this.put(STATEMENT_ID, statementID);
        }
    
        /**
         * @return statementID
         */
        public final String getStatementID() {
            return (String)this.get(STATEMENT_ID);
        }
    
        public void setStatement(String statement) {
            this.put(STATEMENT, statement);
        }
    
        public String getStatement() {
            return (String)this.get(STATEMENT);
        }
    
        public void setData(InputStream data) {
    	    // Wrapping keeps the stored value an InputStream[], so getData's cast holds for both
    	    // setData overloads.
    	    this.put(DATA, new InputStream [] {data});
        }
    
        public void setData(InputStream[] data) {
    	    this.put(DATA, data);
        }

        public InputStream[] getData() {
        	// Returns null when no data was set.
        	return (InputStream[])this.get(DATA);
        }

        /**
         * Stores the decimal text, e.g. 42 becomes "42", so the String getter can cast the value.
         */
        public void setSessionID(long sessionID) {
        	this.put("session-id", String.valueOf(sessionID));
        }

        public String getSessionID() {
        	return (String)this.get("session-id");
        }
    }


/*
 * Transaction Request class
 */

    public static class Transaction
        extends RequestRecord
    {
        public Transaction() {
            super(TRANSACTION, TRANSACTION_DESCRIPTION);
        }
    
        /**
         * Constructor.
         * @param sessionID
         * @param uri
         */
        public Transaction(String sessionID, String uri) {
            // Calls this() first, then stores the session id and the lock URI.
            this();
            setSessionID(sessionID);
            setLockURI(uri);
        }
    
        /**
         * @param uri
         */
        public void setLockURI(String uri) {
            // "uri" is the text of ParameterConstants.URI.
            this.put("uri", uri);
        } 
    
        /**
         * @return lockURI
         */
       public String getLockURI() {
            return (String)this.get("uri");
       }
    }
}
