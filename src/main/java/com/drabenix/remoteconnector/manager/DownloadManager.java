package com.drabenix.remoteconnector.manager;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/** Encapsulates the logic for managing downloads.
 * The downloader maintains references for the following objects:
 * <ul>
 * <li><i>dataHeaders<i> Left over data from transfers when loading the entire stream
 *                       encoded object.
 * <li><i>responseInputStreams</i> The client stream used for this download
 * <li><i>dataStreams</i> Data streams waiting for a response to be delivered.
 *
 *</ul>
 * <p><b>Note: </b>Popping an item from <i>dataHeaders<i> always yields a value.
 * If there were no data headers, then the result will be
 * an empty byte array.</p>
 * <p>This class is implemented as a singleton object.</p>
 */
public final class DownloadManager
{

   private final HashMap m_responseInputStreams;
   private final HashMap m_dataStreams;
   private final HashMap m_dataHeaders;
   
   /** The static instance of this class. */
   private static final DownloadManager m_downloadManager;
   private static final LogListener LOG_LISTENER;
   static
   {
       m_downloadManager = new DownloadManager();
       LOG_LISTENER = ConnectionManager.getConnectionLogListener();
   }
   
   private DownloadManager()
   {
     m_responseInputStreams = new HashMap();
     m_dataStreams = new HashMap();
     m_dataHeaders = new HashMap();
   }
   
   /** Gets the DownloadManager object.
    * @return The DownloadManager instance.
    */
   public final static DownloadManager getDownloadManager()
   {
       return (m_downloadManager);
   }

   public final void addDataStream(String messageId, InputStream inputStream)
   {
       if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
       {
         LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
         String xml_message = new StringBuffer().append("DM: Data stream added for message id ").append(messageId).toString();
         event.set("message",xml_message);
         ConnectionManager.logConnectionEvent(event);
       }
       
       synchronized (m_dataStreams)
       {
           m_dataStreams.put(messageId, inputStream);
       }
   }
   
   public final InputStream popDataStream(String messageId)
   {
       if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
       {
         LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
         String xml_message = new StringBuffer().append("DM: Data stream popped for message id ").append(messageId).toString();
         event.set("message",xml_message);
         ConnectionManager.logConnectionEvent(event);
       }
       
       synchronized (m_dataStreams)
       {
           return (InputStream) m_dataStreams.remove(messageId);
       }
   }
   
   public final void addResponseInputStream(String messageId, InputStream inputStream)
   {
       if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
       {
         LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
         String xml_message = new StringBuffer().append("DM: Response stream added for message id ").append(messageId).toString();
         event.set("message",xml_message);
         ConnectionManager.logConnectionEvent(event);
       }
       
       synchronized (m_responseInputStreams)
       {
           m_responseInputStreams.put(messageId, inputStream);
       }
   }
   
   public final InputStream popResponseInputStream(String messageId)
   {
       if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
       {
         LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
         String xml_message = new StringBuffer().append("DM: Response stream popped for message id ").append(messageId).toString();
         event.set("message",xml_message);
         ConnectionManager.logConnectionEvent(event);
       }
       
       synchronized (m_responseInputStreams)
       {
           return (InputStream) m_responseInputStreams.remove(messageId);
       }
   }

   public final void addDataHeader(String messageId, byte[] header)
   {
       if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
       {
         LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
         String xml_message = new StringBuffer().append("DM: Data header added for message id ").append(messageId).toString();
         event.set("message",xml_message);
         ConnectionManager.logConnectionEvent(event);
       }
       
       synchronized (m_dataHeaders)
       {
           m_dataHeaders.put(messageId, header);
       }
   }
   
   private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
   
   public final byte[] popDataHeader(String messageId)
   {
       if (ConnectionManager.isLoggingEnabled(LogEvent.DEBUG))
       {
         LogEvent event = LogEvent.DEBUG.newFor(LOG_LISTENER);
         String xml_message = new StringBuffer().append("DM: Data header popped for message id ").append(messageId).toString();
         event.set("message",xml_message);
         ConnectionManager.logConnectionEvent(event);
       }
       
       final byte[] dataHeader;
       synchronized (m_dataHeaders)
       {
           dataHeader = (byte[]) m_dataHeaders.remove(messageId);
       }
       
       return (null == dataHeader) ? EMPTY_BYTE_ARRAY : dataHeader;
   }

   /** Purges all references to the specified download from the download manager.
    * This closes and removes the download's data stream and removes its
    * response stream and data headers.
    * @param messageId The id of the message associated with the InputStream
    *                  to purge.
    */
   public final void purge(String messageId)
   {
       final InputStream dataStream;
       synchronized (m_dataStreams)
       {
           dataStream = (InputStream) m_dataStreams.remove(messageId);
       }
       
       if (null != dataStream)
       {
           try
           {
               dataStream.close();
           }
           catch (IOException ioe)
           {
           }
       }
       
       synchronized (m_responseInputStreams)
       {
           m_responseInputStreams.remove(messageId);
       }

       synchronized (m_dataHeaders)
       {
           m_dataHeaders.remove(messageId);
       }
   }
}
