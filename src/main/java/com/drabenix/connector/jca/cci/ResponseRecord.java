package com.drabenix.connector.jca.cci;

import java.util.HashMap;
import java.util.Map;

import javax.resource.cci.MappedRecord;

/**
 * A response record. The values returned into the ResponseRecord depend on the
 * request type.
 * 
 */
public class ResponseRecord
    extends HashMap
    implements MappedRecord
{
    private String m_recordName;
    private String m_description;

    /**
     * Package-private, so callers outside this package cannot create responses. The description
     * starts null.
     */
    ResponseRecord(String name) {
    	this.m_recordName = name;
    }

//  MappedRecord methods specific to this implementation.
    public String getRecordName() {
        return m_recordName;
    }

    public void setRecordName(String name) {
    	this.m_recordName = name;
    }

    public String getRecordShortDescription() {
        return m_description;
    }

    public void setRecordShortDescription(String description) {
        this.m_description = description;
    }

//  Record-specific values...
   /**
    * Get a result set (or null if result set is unavailable)
    * @return A ResultSet object or null (if one is not available).
    */
    public ResultSet getResultSet() {
    	// Key literals match ParameterConstants.RESULT, SESSION_ID and REQUEST_ID.
    	return (ResultSet)this.get("result");
    }

    /**
     * Get a sessionID associated with this response.
     * 
     * @return A sessionID associated with this response.
     */
    public String getSessionID() {
    	return (String)this.get("session-id");
    }

    /**
     * Get a request ID associated with this response.
     * 
     * @return A request ID associated with this response.
     */
    public String getRequestID() {
    	return (String)this.get("request-id");
    }

    public Map getQueryOptions() {
    	return (Map)this.get("query-options");
    }

//  Java Object methods 
    public boolean equals(Object other) {
        try {
    	    // Equality is by record name only; map entries are ignored. A non-ResponseRecord, null
    	    // argument or null name is caught and yields false.
    	    ResponseRecord record = (ResponseRecord)other;
    	    return record.getRecordName().equals(m_recordName);
        } catch (Exception e) {
        	return false;
        }
   }

    public int hashCode() {
    	// Consistent with equals: only the name is hashed.
    	return m_recordName.hashCode();
    }

    public String toString() {
    	// An unset name or description prints as "null".
    	return (new StringBuffer().append(getRecordName())
           .append(" - ").append(getRecordShortDescription())
           .append(" ").append(super.toString()).toString());
    }
}
