/*
 * Identifies a connection by its remote host, remote port and listen port, joined once at
 * construction into a colon-separated key that toString, equals and hashCode all use.
 */
package com.drabenix.connector.manager;

import java.io.Serializable;

/**
 * Identifies a connection by remote host, remote port and listen port.
 */
public final class NameSpace implements Serializable {
	private static final String separator = ":";

    private final String m_remoteHost, m_remotePort, m_listenPort, m_fullNameSpace;

    NameSpace(String remoteHost, String remotePort, String localPort) {
        m_remoteHost = remoteHost;
        m_remotePort = remotePort;
        m_listenPort = localPort;
        // For host "a" and ports "1" and "2" the key is "a:1:2"; a null part is written as "null".
        m_fullNameSpace = new StringBuffer().append(m_remoteHost).append(separator).append(m_remotePort).append(separator).append(m_listenPort).toString();
    }

    public final String getRemoteHost() {
        return m_remoteHost;
    }

    public final String getRemotePort() {
        return m_remotePort;
    }

    public final String getListenPort() {
        return m_listenPort;
    }

    public final String toString() {
        return m_fullNameSpace;
    }

    /**
     * Two NameSpace objects are equal when their keys match, which keeps equals consistent with
     * hashCode.
     */
    public final boolean equals(Object object) {
        return object instanceof NameSpace && toString().equals(object.toString());
    }

    public final int hashCode() {
        return toString().hashCode();
    }
}
