/*
 * A HashMap-backed MappedRecord that holds a request's outcome under the ParameterConstants keys
 * and offers typed getters that cast the stored values. Equality and hash code depend only on the
 * record name.
 */
package com.drabenix.remoteconnector.jca.cci;

import java.util.HashMap;
import java.util.Map;

import javax.resource.cci.MappedRecord;

/**
 * Stores and enumerates results of a request to the server.
 */
public class ResponseRecord extends HashMap implements MappedRecord {
	private String m_recordName;
	private String m_description;

	/**
	 * Package-private, so only classes in this package can create response records.
	 */
	ResponseRecord( String name ) {
		m_recordName = name;
	}

	public String getRecordName() {
		return m_recordName;
	}

	public void setRecordName( String name ) {
		m_recordName = name;
	}

	public String getRecordShortDescription() {
		return m_description;
	}

	public void setRecordShortDescription( String description ) {
		m_description = description;
	}

	/**
	 * The cast throws ClassCastException if anything other than a ResultSet was stored under the
	 * result key. A missing key gives null.
	 */
	public ResultSet getResultSet() {
		return (ResultSet) get( ParameterConstants.RESULT );
	}

	public String getSessionID() {
		return (String) get( ParameterConstants.SESSION_ID );
	}

	public String getRequestID() {
		return (String) get( ParameterConstants.REQUEST_ID );
	}

	public Map getQueryOptions() {
		return (Map) get( ParameterConstants.QUERY_OPTIONS );
	}

	public boolean equals( Object other ) {
		try {
			return ((ResponseRecord) other).getRecordName().equals(m_recordName);
		}
		catch ( Exception e ) {
			return false;
		}
	}

	public int hashCode() { 
		return m_recordName.hashCode(); 
	}

	public String toString() {
		return getRecordName() + " - " +
			getRecordShortDescription() + " " + super.toString();
	}
}
