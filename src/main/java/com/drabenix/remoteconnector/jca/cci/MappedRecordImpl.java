/*
 * A HashMap-backed MappedRecord whose identity rests on its record name alone, so two records with
 * the same name are equal whatever entries they hold.
 */
package com.drabenix.remoteconnector.jca.cci;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

public class MappedRecordImpl extends HashMap implements MappedRecord
{
    private String m_recordName;
    private String m_description;

    private MappedRecordImpl()
    {
    }

    public MappedRecordImpl( String name )
    {
    	m_recordName = name;
    }

    public String getRecordName()
    {
        return m_recordName;
    }

    public void setRecordName(String name)
    {
    	m_recordName = name;
    }

    /**
     * This method is not implemented.
     */
    public void setRecordShortDescription(String description)
    {
    }

    public String getRecordShortDescription()
    {
    	return m_description;
    }

    public boolean equals(Object other)
    {
    	try
    	{
    		// A null argument, a non-MappedRecordImpl, or another record with a null name all end
    		// in the catch and yield false.
    		return ((MappedRecordImpl) other).getRecordName().equals(m_recordName);
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }

    public int hashCode()
    {
    	// Throws NullPointerException when the name is null.
    	return m_recordName.hashCode();
    }

    public String toString()
    {
        return getRecordName() + " - " +
          getRecordShortDescription() + " " + super.toString();
    }
}
