package com.drabenix.connector.jca.cci;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * ResultSetMetaData provides attributes specific to a result set.
 * This implementation provides methods that may be used to determine the content type of the result 
 * set.
 */
public class ResultSetMetaData
    implements Serializable
{
    private static String IS_XML = "is-xml";
    private static String CONTENT_TYPE = "content-type";
    private static String XML_STREAM_CONTENT_TYPE = "text/xml";
    private static String RAW_STREAM_CONTENT_TYPE = "application/octet-stream";

    private String m_contentType;
    private boolean m_isXML;
    private Map m_queryOptions;
    private final String m_statementID;

    ResultSetMetaData(Map metadata) {
    	try {
            // A true "is-xml" forces "text/xml" and ignores "content-type". A missing "is-xml"
            // throws on unboxing, is caught, and yields non-XML "application/octet-stream".
            if ((m_isXML = ((Boolean)metadata.get(IS_XML)).booleanValue()) == true) {
            	m_contentType = XML_STREAM_CONTENT_TYPE;
            } else {
            	String contentType = (String)metadata.get(CONTENT_TYPE);
            	m_contentType = (contentType != null) ? contentType : RAW_STREAM_CONTENT_TYPE;
            }
    	} catch (java.lang.NullPointerException missingIsXML) {
            m_isXML = false;
            m_contentType = RAW_STREAM_CONTENT_TYPE;
    	}

        // Read whatever the content-type outcome; either may be null.
        m_statementID = (String)metadata.get("statement-id");
        m_queryOptions = (Map)metadata.get("query-options");
    }

    /**
     * Return true if this result set is xml-formatted.
     */
    public final boolean isXML() {
    	return m_isXML;
    }


    /**
     * Return the content type.
     */
    public final String getContentType() {
    	return m_contentType;
    }

    /**
     * Get the query options for this metadata.
     */
    public final Map getQueryOptions() {

        // Created lazily and kept, so callers never get null and repeated calls share one mutable
        // map.
        if (m_queryOptions == null) {
        	m_queryOptions = new HashMap();
        }

        return m_queryOptions;
    }

    /**
     * Get the statement identifier.
     * @return String identifier.
     */
    public final String getStatementID() {
    	return m_statementID;
    }
}
