package com.drabenix.server.common;

/**
 * The options of a request to the server, as the adapters' interfaces take them.
 */
public interface RequestOptions
{
}
