package com.drabenix.connector.jca.cci;

import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Both the instance and the static factory methods return MappedRecordImpl. IndexedRecord requests
 * are always rejected.
 */
public final class RecordFactoryImpl
    implements RecordFactory
{
    /**
     * Return a MappedRecord record instance.
     * 
     * @return a MappedRecord instance with the given name.
     */
    public final MappedRecord createMappedRecord(String recordName) throws ResourceException {
        return new MappedRecordImpl(recordName);
    }

    /**
     * IndexedRecord is not supported.
     * 
     * @throws NotSupportedException always.
     */
    public final IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
    	throw new NotSupportedException("IndexedRecord is not a supported feature.");
    }

    /**
     * Return a new mapped record with values from <code>recordData</code> map.
     * @param recordName
     * @param recordData
     * @return a new mapped record.
     * @throws ResourceException
     */
    public static final MappedRecord createMappedRecord(
        String recordName,
        Map recordData) throws ResourceException {
        MappedRecordImpl map = new MappedRecordImpl(recordName);
        // A null or empty map is accepted and yields a record that has only its name set.
        if (recordData == null || recordData.isEmpty()) {
            return map;
        }
        // Entries are copied into the new record, so later changes to recordData do not add keys
        // to it.
        map.putAll(recordData);
        return map;
    }
}
