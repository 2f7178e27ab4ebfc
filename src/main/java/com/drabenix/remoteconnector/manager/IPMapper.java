package com.drabenix.remoteconnector.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Provide supporting functionality for IP address processing.
 */

public final class IPMapper
{
    private IPMapper()
    {
        
    }
    public final static String mapHostName(String host)
        throws UnknownHostException
    {
        // the local peer address is returned unresolved
        return ((ConnectionManager.LOCAL_PEER_ADDRESS.getRemoteHost().equals(host)) ? host : InetAddress.getByName(host).getHostAddress());
    }
}
