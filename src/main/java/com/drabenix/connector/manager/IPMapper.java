package com.drabenix.connector.manager;

/**
 * The IP mapper service formats host name strings into forms consistent for IP-based comparison.
 */

public final class IPMapper {

    private IPMapper() {
        // Utility class - don't instantiate
    }

    public static final String mapHostName(String host) throws java.net.UnknownHostException {

        if (ConnectionManager.LOCAL_PEER_ADDRESS.getRemoteHost().equals(host)) {
            return host;
        }
        return java.net.InetAddress.getByName(host).getHostAddress();
    }
}
