/*
 * Creates records for CCI clients. Mapped records are MappedRecordImpl instances named by the
 * caller and optionally prefilled from a Map; indexed records are refused with
 * NotSupportedException.
 */
package com.drabenix.remoteconnector.jca.cci;

import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * RecordFactory is used to obtain a concrete instance of records. Factory for
 * MappedRecord instances and IndexedRecord instances
 */
final
public class RecordFactoryImpl implements RecordFactory
{
    public final MappedRecord createMappedRecord( String recordName)
        throws ResourceException
    {
        return new MappedRecordImpl( recordName );
    }

    public final IndexedRecord createIndexedRecord(String recordName)
        throws ResourceException
    {
    	throw new NotSupportedException( "IndexedRecord is not a supported feature." );
    }

	public static final MappedRecord createMappedRecord( 
		String recordName, 
		Map parameters ) 
			throws ResourceException 
	{
		MappedRecordImpl map = new MappedRecordImpl( recordName );

		// A null or empty map yields the empty named record. Otherwise every entry is copied in by
		// putAll, so later changes to the map itself do not reach the record.
		if ( parameters == null || parameters.isEmpty() ) {
			return map;
		}

		map.putAll( parameters );
		return map;
	}
}
