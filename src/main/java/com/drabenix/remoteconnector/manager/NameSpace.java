/*
 * Immutable identifier built from host, remote port and listen port. The three parts are joined
 * with colons when the object is constructed, and that joined string drives toString, equals and
 * hashCode. For example ("host", "9000", "-1") becomes "host:9000:-1", so two instances with the
 * same joined string are equal.
 */
package com.drabenix.remoteconnector.manager;

import java.io.Serializable;

/**
 * This class is a unique identifier of a remote connection
 * 
 */
public final class NameSpace implements Serializable {
	private static final String separator = ":";

	private final String m_remoteHost;
	private final String m_remotePort;
	private final String m_listenPort;
	private final String m_fullNameSpace;
	
	NameSpace(String remoteHost, String remotePort, String listenPort) {
		m_remoteHost = remoteHost;
		m_remotePort = remotePort;
		m_listenPort = listenPort;
		
		m_fullNameSpace = new StringBuffer().append(m_remoteHost).append(separator).append(m_remotePort).append(separator).append(m_listenPort).toString();
	}
	
	public final String getRemoteHost(){
		return m_remoteHost;
	}
	
	public final String getRemotePort(){
		return m_remotePort;
	}
	
	public final String getListenPort(){
		return m_listenPort;
	}
	
	public final String toString() {
		return m_fullNameSpace;
	}
	
	public final boolean equals(Object object) {
	  return object instanceof NameSpace && toString().equals(object.toString());
	}

	public final int hashCode() {
  	return toString().hashCode();
  }

}
