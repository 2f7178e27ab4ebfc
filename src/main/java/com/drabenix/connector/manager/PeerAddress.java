/*
 * Immutable value holding a peer's remote host, remote port and local listen port as strings. They
 * are joined once into host:remotePort:listenPort text, which serves as the string form, equality
 * key and hash source.
 */
package com.drabenix.connector.manager;

import java.io.Serializable;

public final class PeerAddress
	implements Serializable {
private static final String separator = ":";
private final String m_remoteHost;
private final String m_remotePort;
private final String m_listenPort;
private final String m_fullPeerAddress;

public PeerAddress(String remoteHost, String remotePort, String localPort) {
	m_remoteHost = remoteHost;
	m_remotePort = remotePort;
	m_listenPort = localPort;
	// Example: ("h", "80", "9000") gives "h:80:9000".
	m_fullPeerAddress = new StringBuffer().append(m_remoteHost).append(separator).append(m_remotePort).append(separator).append(m_listenPort).toString();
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
	return m_fullPeerAddress;
}

/**
 * Compares against the other object's toString, so equality and hashCode both rest on the joined
 * text.
 */
public final boolean equals(Object object) {
	return object != null && toString().equals(object.toString());
}

public final int hashCode() {
	return toString().hashCode();
}

}
