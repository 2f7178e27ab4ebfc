package com.drabenix.remoteconnector.jca.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * <p>A ConnectionRequestInfo instance is used to hold the user's
 * credentials that the <code>ConnectionManager</code> can use for
 * establishing a unique connection.</p>
 *
 */
public class ConnectionRequestInfoImpl
    implements ConnectionRequestInfo
{
    private final String m_user;
    private final String m_password;
    private final String m_dbURI;

    private final String m_remoteHost;
    private final int m_remotePort;
    private final int m_listenPort;

    //-- cached key used for equals() and hashCode()
    private final String m_cachedKey;
    
    
    /**
     * Host-based identity. The key is host, listen port and remote port concatenated, e.g. "h", 80
     * and 90 give "h8090".
     */
    public ConnectionRequestInfoImpl(String a_remoteHost, int a_remotePort, int a_listenPort)
    {
    	m_remotePort = a_remotePort;
        m_remoteHost = a_remoteHost;
        m_listenPort = a_listenPort;
        
        m_user = null;
        m_password = null;
        m_dbURI = null;

        m_cachedKey = m_remoteHost + m_listenPort + m_remotePort;
    }
    

    public ConnectionRequestInfoImpl(String a_user, String a_password)
    {
        this(a_user, a_password, null);
    }
    

    /**
     * Credential-based identity: the host fields get fixed placeholders and the key becomes user
     * followed by password, e.g. "u" and "p" give "up". A null part contributes the text "null".
     */
    public ConnectionRequestInfoImpl(String a_user, String a_password, String a_dbURI)
    {
        m_user = a_user;
        m_password = a_password;
        m_dbURI = a_dbURI;

        //-- make these final only to enforce that a user/pass ConnRI
        //-- isn't altered.
        m_remotePort = -1;
        m_remoteHost = "";
        m_listenPort = -1;

        //-- build the cached key
        m_cachedKey = m_user + (a_password);
    }
    

    public String getUser() { return m_user; }
    

    public String getPassword() { return m_password; }
    

    public String getDefaultDatabaseURI() { return m_dbURI; }
    

    public String getRemoteHost() { return m_remoteHost; }
    

    public int getRemotePort() { return m_remotePort; }


    public int getListenPort() { return m_listenPort; }
    

    /**
     * Equality rests on the cached key string and on each field, as the keys of distinct fields can
     * coincide. Null or a different type ends in a caught exception and returns false.
     */
    public boolean equals(Object a_object)
    {
        try
        {
            ConnectionRequestInfoImpl compareInfo = (ConnectionRequestInfoImpl)a_object;

            //-- compare keys, then each field --
            return m_cachedKey.equals(compareInfo.m_cachedKey)
                && ManagedConnectionFactoryImpl.isEqual(m_user, compareInfo.m_user)
                && ManagedConnectionFactoryImpl.isEqual(m_password, compareInfo.m_password)
                && ManagedConnectionFactoryImpl.isEqual(m_dbURI, compareInfo.m_dbURI)
                && ManagedConnectionFactoryImpl.isEqual(m_remoteHost, compareInfo.m_remoteHost)
                && m_remotePort == compareInfo.m_remotePort
                && m_listenPort == compareInfo.m_listenPort;
        }
        catch (Exception ignore)
        {
            return false;
        }
    }
    

    /**
     * Derived from the same string as equals(), so equal objects always share a hash code.
     */
    public int hashCode() { return m_cachedKey.hashCode(); }

    
}
