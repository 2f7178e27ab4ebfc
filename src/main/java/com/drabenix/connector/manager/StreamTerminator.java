package com.drabenix.connector.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * The <code>StreamTerminator</code> class functions as the identifier
 * indicating for the requesting side that the end of the respective input or
 * output stream has been reached.
 * 
 * 
 * 
 */
public final  class StreamTerminator implements Serializable, Externalizable
{
  private long[] m_connectionConfigValues;
    
  public StreamTerminator()  
  { 
      m_connectionConfigValues= null;
  }

  public StreamTerminator(int min, int max, int maxConcreteLength, long idleTimeOfPending,
                    long reconnectTimeout, long maxConnIdleTime) {
    m_connectionConfigValues = 
                new long [] {min, max, maxConcreteLength,
    	                idleTimeOfPending,  // the timeout length of a pending stream
                        reconnectTimeout,
    	                maxConnIdleTime // The time allowed a connection to be idle before 
    	                                // it gets dropped.
                };
  }
  
  public final long[] getConnectionConfigValues() {
     return m_connectionConfigValues;
  }
  
  /**
   * Required to implement Externalizable
   */
  public void writeExternal (ObjectOutput out) throws IOException {
   if(null == m_connectionConfigValues) { 
       // use <code>out.write(int)</code> to write a byte
       out.write(0); 
   } else {
       out.write(1);
       out.writeLong(m_connectionConfigValues[0]);
       out.writeLong(m_connectionConfigValues[1]);
       out.writeLong(m_connectionConfigValues[2]);
       out.writeLong(m_connectionConfigValues[3]);
       out.writeLong(m_connectionConfigValues[4]);
       out.writeLong(m_connectionConfigValues[5]);
   }
  } // End: writeExternal
  /**
   * Required to implement Externalizable
   */
  public void readExternal (ObjectInput in) throws IOException, 
                           ClassNotFoundException{
      byte[] marker = new byte[1];
      in.read(marker, 0, 1);
      if(marker[0] == 1)
      {
          m_connectionConfigValues = new long[6];
          m_connectionConfigValues[0]= in.readLong();   //m_min
          m_connectionConfigValues[1]= in.readLong();   //m_max
          m_connectionConfigValues[2]= in.readLong();   //m_maxConcreteDataLength
          m_connectionConfigValues[3]= in.readLong();   //m_read timeout 
          m_connectionConfigValues[4]= in.readLong(); 
          m_connectionConfigValues[5]= in.readLong();   //m_maxConnectionIdleTime
      }
  } // End: readExternal
}
