package com.drabenix.connector.manager;

/**
 * This interface defines the methods and constants used for implementing
 * and using timeout functionality based on the ConnectionManager's custom
 * scheduler. By using this interface, classes benefit from that functionality.
 * An MessageStream that implements this interface gets timed out when
 * no read / write activity has taken place for more than some
 * amount of time. 
 * 
 * 
 * 
 */
public interface Timeoutable {
    long DEFAULT_TIMEOUT_LENGTH = 30*60*1000; // 1/2 hour default timeout
    long NO_TIMEOUT_LENGTH = -1;

    /**
     * This  method determines if 
     * an amount of time equal to its timeout length has passed since
     * the creation of the stream or since the last data were
     * transferred into or out of the stream.
     * @return boolean 
     */
    boolean hasExpired();
    
    /**
     * This method should terminate the streaming activity 
     * @param reason - the cause of the timeout 
     */
    void timeout(int reason);
    
    /**
     * @return The <code>long</code> number which represent the time of last
     *         data transfer to or from the underlying buffer.
     */
    long getTimeoutTime();
}
