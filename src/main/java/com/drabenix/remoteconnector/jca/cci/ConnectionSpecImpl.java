package com.drabenix.remoteconnector.jca.cci;

import javax.resource.cci.ConnectionSpec;

/**
 * <P>The ConnectionSpecImpl class is an implementation of
 * ConnectionSpec interface that provides user information.
 * <P>Container uses this information to get ConnectionImpl.
 */

public final class ConnectionSpecImpl implements ConnectionSpec {

    /**
     * The fields are final, so a spec cannot change after construction.
     */
    final String m_userName;
    final String m_password;
    final String m_dbURI;
    /**
     * The <code>ConnectionSpecImpl</code> constructor.
     *
     * @param userName a user name to access EIS instance.
     * @param password a password to access EIS instance.
     */
    public ConnectionSpecImpl(String userName, String password) {
        // The two-argument form leaves the database URI null, and ConnectionFactoryImpl passes
        // that null on into the request info.
        this(userName, password, null);
    }

    public ConnectionSpecImpl(String userName, String password,String dbURI) {
        m_userName = userName;
        m_password = password;
        m_dbURI = dbURI;
    }


    /**
     * Get a user name.
     *
     * @return a user name to access EIS instance.
     */
    public String getUserName(){
        return m_userName;
    }

    /**
     * Get a password.
     *
     * @return a password to access EIS instance.
     */
    public String getPassword() {
        return m_password;
    }
    /**
     * Get the default database URI.
     *
     * @return the default database URI, or null if none was given.
     */
    public String getDefaultDatabaseURI() {
        return m_dbURI;
    }
}
