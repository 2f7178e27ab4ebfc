/*
 * Turns a meta-data map into typed values: the constructor reads the XML flag, content type,
 * statement id and query options once, and the getters return them, except that query options
 * become an empty map on first request.
 */
package com.drabenix.remoteconnector.jca.cci;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ResultSetMetaData
    implements java.io.Serializable
{
    //-----------
    //-- data --
    //-----------
    private static String IS_XML           = "is-xml";
    private static String CONTENT_TYPE     = "content-type";
    private static String XML_STREAM_CONTENT_TYPE = "text/xml";
    private static String RAW_STREAM_CONTENT_TYPE = "application/octet-stream";
    private String m_contentType;
    private boolean m_isXML;
    private Map m_queryOptions;
    private final String m_statementID;


    //-------------------
    //-- constructor --
    //-------------------

    ResultSetMetaData(final Map a_metaData)
    {
        // If is-xml is absent, unboxing the null Boolean throws NullPointerException and the catch
        // sets non-XML with octet-stream, so a map holding only content-type still ends as
        // octet-stream.
        try
        {
            //-- try to pick up "is xml" --
            m_isXML = ((Boolean)a_metaData.get(IS_XML)).booleanValue();

            //-- determine default content type --
            if (m_isXML)
                m_contentType = XML_STREAM_CONTENT_TYPE;
            else
            {
                String contentType = (String)a_metaData.get(CONTENT_TYPE);
                // Non-XML data with no content-type entry also falls back to octet-stream.
                m_contentType = contentType != null ? contentType : RAW_STREAM_CONTENT_TYPE;
            }
        }
        catch (NullPointerException missingIsXML)
        {
            m_isXML = false;
            m_contentType = RAW_STREAM_CONTENT_TYPE;
        }

        m_statementID = (String)a_metaData.get("statement-id");
        m_queryOptions = (Map)a_metaData.get("query-options");
    }


    public final boolean isXML()
    {
        return m_isXML;
    }

    public final String getContentType()
    {
        return m_contentType;
    }

    public final Map getQueryOptions()
    {
        // Made once and kept, so later calls return the same map and edits persist.
        if (m_queryOptions == null)
            m_queryOptions = new HashMap();
        return m_queryOptions;
    }

    public final String getStatementID()
    {
        return m_statementID;
    }
}
