/*
 * A HashMap that also acts as a CCI MappedRecord, carrying a record name and a short description
 * beside its entries.
 */
package com.drabenix.connector.jca.cci;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * Specific "concrete" MappedRecord implementation.
 */
public class MappedRecordImpl extends HashMap implements MappedRecord {
    private String						m_recordName;
    private String						m_description;

	private MappedRecordImpl() {
	}

	public MappedRecordImpl(String name) {
		this.m_recordName = name;
	}

	public String getRecordName() {
		return m_recordName;
	}

	public void setRecordName(String name) {
		m_recordName = name;
	}

	public String getRecordShortDescription() {
		return m_description;
	}

	public void setRecordShortDescription(String description) {
		m_description = description;
	}

	/**
	 * Equality and hashing use only the record name, so two records with the same name are equal
	 * whatever entries they hold. A null argument or one of another type gives false through the
	 * caught exception.
	 */
	public boolean equals(Object other) {
		try {
			return ((MappedRecordImpl) other).getRecordName().equals(m_recordName);
		} catch (Exception e) {
			return false;
		}
	}

	public int hashCode() {
		return m_recordName.hashCode();
	}

	public String toString() {
		// Example: name "logon", description "user" and one entry a=1 give "logon - user {a=1}".
		return new StringBuffer().append(getRecordName()).append(" - ").append(getRecordShortDescription()).append(" ").append(super.toString()).toString();
	}
}
