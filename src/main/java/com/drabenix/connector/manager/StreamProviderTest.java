package com.drabenix.connector.manager;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * This class provides a test helper that sets the underlying stream of a
 * ManagedInputStream or a ManagedOutputStream after a delay.
 * 
 */

public final class StreamProviderTest  implements Runnable {

  private InputStream m_inputStream;

  private OutputStream m_outputStream;

  private boolean m_isInputStream;

  private Object m_stream;


  private long m_sleepTime;

  StreamProviderTest() {}

    /**
     * Constructs an <code>StreamProviderTest</code> object.
     * @param mis <CODE> ManagedInputStream</CODE> to be properly initialized with the
     * <CODE> InputStream</CODE> passed in
     * @param is <CODE>InputStream</CODE> object that is used for initializing the ManagedInputStream
     * @param sleepTime amount of time to wait before setting the inputStream of the 
     * <CODE> ManagedInputStream</CODE>
     * 
     * 
     *  
     */
    public StreamProviderTest(ManagedInputStream mis, InputStream is, long sleepTime) {
      setInputStream(is);
      m_stream = mis;
      m_sleepTime = sleepTime;
    }

    /**
     * Constructs an <code>StreamProviderTest</code> object.
     * @param mos <CODE> ManagedOutputStream</CODE> to be properly initialized with the
     * <CODE> OutputStream</CODE> passed in
     * @param os <CODE>OutputStream</CODE> object that is used for initializing the ManagedOutputStream
     * @param sleepTime amount of time to wait before setting the outputStream of the 
     * <CODE> ManagedOutputStream</CODE>
     * 
     * 
     *  
     */
    public StreamProviderTest(ManagedOutputStream mos, OutputStream os, long sleepTime) {
      setOutputStream(os);
      m_stream = mos;
      m_sleepTime = sleepTime;
    }
    

  /**
     * This method simulates the setting of the InputStream or the OutputStream of the
     * managed stream object by sleeping and then calling the setInputStream or
     * setOutputStream on the stream object. The sleep time is determined by the
     * test case.
     */
    public void run() {

      try {
        Thread.sleep(m_sleepTime);
      } catch (InterruptedException ie) { }

      if(m_isInputStream) {
        ManagedInputStream mis = (ManagedInputStream) m_stream;
        if(m_inputStream instanceof ObjectInputStream) {
          mis.setInputStream(m_inputStream,true);
        } else {
          mis.setInputStream(m_inputStream,false);
        }
      } else {
        ManagedOutputStream mos = (ManagedOutputStream) m_stream;
        mos.setOutputStream(m_outputStream);
      }
    }    

  /**
   * Sets the inputStream object of this class.
   * 
   * @param inputStream
   *            Input stream object to be used for initializing the
   *            ManagedInputStream
   */
  public void setInputStream(InputStream inputStream) {
    m_isInputStream = true;
    m_inputStream = inputStream;
  }

  /**
   * Sets the outputStream object of this class.
   * 
   * @param outputStream
   *            Output stream object to be used for initializing the
   *            ManagedOutputStream
   */
  public void setOutputStream(OutputStream outputStream) {
    m_isInputStream = false;
    m_outputStream = outputStream;
  }

  /**
   * Sets the managed stream object of this class.
   * 
   * @param stream
   *            Managed stream object to set the stream of
   */
  public void setManagedInputStream(Object stream) {
    m_stream = stream;
  }

  public void setSleepTime(long time) {
    m_sleepTime = time;
  }

}
