package com.drabenix.remoteconnector.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public final class ConnectionTimeoutMonitor implements Runnable
{

    /**
     * TreeMap will be ordered with oldest times (ie, smallest values of currentTimeMillis)
     * first. The Timeoutable is timed out only if it has expired.
     * Otherwise, it will have to be re-inserted with its new timeout time. If any
     * additional Timeoutables are added while we are processing, this map is kept
     * synchronized.
    */
    private final TreeMap        m_monitoredObjects;
    private boolean            m_isShuttingDown        = false;
    private long               m_wakeUpTime;
	
    ConnectionTimeoutMonitor()
    {
      m_monitoredObjects = new TreeMap();
    }
    
    final public void run()
    {
        while (!m_isShuttingDown)
        {
            Timeoutable expired = null;
            synchronized (m_monitoredObjects)
            {
            	if (m_monitoredObjects.size() == 0)
            	{
                    try {
                    	m_wakeUpTime = Long.MAX_VALUE;
                    	m_monitoredObjects.wait ();
                    }
                    catch (InterruptedException ie) {
                        continue;
                    }
            	}
            	
            	if (m_monitoredObjects.size() <= 0)
                	continue;

            	Long nextTimeout    = (Long)m_monitoredObjects.firstKey ();
            	Timeoutable next    = (Timeoutable)m_monitoredObjects.remove (nextTimeout);
            	
            	if (next.hasExpired())
            	{
            		expired = next;
            	}
            	else
            	{
            		continueMonitoring (next);
            	}
            }
            // timed out once the map lock is released, so the locks are taken in the
            // order a stream closing itself takes them: item, then map
            if (expired != null)
            {
            	try
            	{
            		synchronized (expired)
            		{
            			expired.timeout (ConnectionManager.TIMEOUT_STANDARD);
            		}
            	}
            	catch (Exception e) {}
            }
                        
            while (!m_isShuttingDown && m_monitoredObjects.size() > 0)
            {
            	// wakeUpTime is Long.MAX_VALUE if we have not begun 
            	// monitoring anything.
            	
                long currTime  = System.currentTimeMillis ();
                long timeToSleep;
                try
                {
                	m_wakeUpTime = ((Long)m_monitoredObjects.firstKey ()).longValue ();                	
                	timeToSleep = m_wakeUpTime - currTime;
                }
                catch (Exception e)
                {
                	// Wait for new monitorable.
                	break;
                }
                
                if (timeToSleep <= 0)
                	break; // sleep requested, but no longer matters.

                try
                {
                    synchronized (m_monitoredObjects)
                    {
                    	// an earlier item added since the read above wakes no one: look again
                    	if (!m_monitoredObjects.isEmpty () && ((Long)m_monitoredObjects.firstKey ()).longValue () == m_wakeUpTime)
                    		m_monitoredObjects.wait (timeToSleep);
                    	break;                    	
                    }
                }
                catch (InterruptedException ie) {
                }
            }            
        }
                
        return;
    }
    
    public final void startMonitoring (Timeoutable item)
    {
    	if (m_isShuttingDown)
    		return;
    	
    	Long newTimeoutTime = new Long (item.getTimeoutTime());
    	
        // If our wait time is MAX_VALUE, we don't ever need to be monitored.
    	
    	if (newTimeoutTime.longValue () == Long.MAX_VALUE)
    		return;
    	
        synchronized (m_monitoredObjects)
        {
        	newTimeoutTime = freeTimeoutTime (newTimeoutTime, item);
        	m_monitoredObjects.put (newTimeoutTime, item);
        	if (newTimeoutTime < m_wakeUpTime)
        	{
        		m_monitoredObjects.notify ();
        	}
        }
    }
    
    public final void stopMonitoring (Timeoutable item)
    {
        synchronized (m_monitoredObjects)
        {
        	m_monitoredObjects.values().remove (item);        	 
        }
    }
    
    final void shutDown ()
    {
        m_isShuttingDown = true;

        Iterator items;
        synchronized (m_monitoredObjects)
        {
	        // iterate over a copy, since timing out an item may remove it from the map; the items
	        // are timed out once the map lock is released, as in run ()
	        items     = new ArrayList (m_monitoredObjects.values ()).iterator ();
        }
	        Timeoutable next = null;
	        
	        while (items.hasNext ())
	        {
	            try
	            {
	                next = (Timeoutable)items.next ();
	                next.timeout (ConnectionManager.TIMEOUT_STANDARD);
	            }
	            catch (Exception e) {}
	        }

	        ConnectionManager.getConnectionManager().getTimeoutMonitorThread().interrupt();
    }
    
    /**
     * Returns the timeout time, or the nearest earlier one that no other item holds:
     * keys are unique, so an item due on a taken millisecond goes one earlier. Called
     * with the map lock held.
     */
    private final Long freeTimeoutTime (Long timeoutTime, Timeoutable item)
    {
    	while (m_monitoredObjects.containsKey (timeoutTime) && m_monitoredObjects.get (timeoutTime) != item)
    		timeoutTime = new Long (timeoutTime.longValue () - 1);
    	return timeoutTime;
    }
    
    /**
     * Re-inserts the item with the new timeout value in the tree.
     */
    
    private final void continueMonitoring (Timeoutable item)
    {
    	if (m_isShuttingDown)
    		return;
    	
    	Long newTimeoutTime = new Long (item.getTimeoutTime());
    	newTimeoutTime = freeTimeoutTime (newTimeoutTime, item);
		m_monitoredObjects.put (newTimeoutTime, item);
    }
    
}
