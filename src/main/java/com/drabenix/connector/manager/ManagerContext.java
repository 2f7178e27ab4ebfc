package com.drabenix.connector.manager;

import com.drabenix.connector.manager.log.PrintWriterLogContext;
import com.drabenix.connector.manager.log.PrintWriterLogManager;
import com.drabenix.connector.manager.log.PrintWriterXMLLogLayout;
import com.drabenix.util.io.EmptyPrintWriter;
import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class ManagerContext
{
	static LogListener m_logListener;
	static final String CONNECTION_LOG = "ConnectionLog";

    ManagerContext()
	{
	}

    ManagerContext(PrintWriter writer, String logPriority)
    {
    	if (m_logListener == null)
    	{
			try
			{

	            DefaultLogManagerContext logManagerContext =
	            			new DefaultLogManagerContext(
	            						PrintWriterLogManager.class.getName(),
										"",
										true);
	          LogManager.createInstance(logManagerContext);
			}
			catch(LogException e)
			{
				e.printStackTrace();
				assert false : "Error: unable to create the log manager.";
			}
		}
		// create the log listener
		if(writer != null
		           && !(writer instanceof EmptyPrintWriter))
		{
		    setLogWriter(writer, logPriority);
		}
    }

	static void initManagerContext()
	{
		if (m_logListener == null)
		{
	  	try
	    {
	    	m_logListener = LogManager.getInstance().getLogListener(CONNECTION_LOG);

	    }
			catch(LogException e)
			{
				e.printStackTrace();
				assert false : "Error: unable to get the log listener.";
			}
	 }
	}

	static void initManagerContext(PrintStream writer, String logPriority)
	{
		if (m_logListener == null)
		{
			  // create the log listener
		    if(writer != null)
			    new ManagerContext( new PrintWriter(writer), logPriority);
		}
	}

	public static void initManagerContext(PrintWriter writer, String logPriority)
	{
		if (m_logListener == null)
		{
			  // create the log listener
		    if(writer != null)
			    new ManagerContext( writer, logPriority);
		}
	}

    /**
     * Logs the event at DEBUG priority.
     */
    public static final void logDebug(LogEvent event)
    {
      log(event, LogEvent.DEBUG);
    }

	  /**
    * Logs the event at INFO priority.
    */
   public static final void logInfo(LogEvent event)
   {
     log(event, LogEvent.INFO);
   }

	  /**
    * Logs the event at WARN priority.
    */
   public final static void logWarning(LogEvent event)
   {
     log(event, LogEvent.WARN);
   }

	  /**
    * Logs the event at ERROR priority.
    */
   public final static void logError(LogEvent event)
   {
     log(event, LogEvent.ERROR);
   }

   /**
    * Logs the event at FATAL priority.
    */
  public final static void logFatal(LogEvent event)
  {
    log(event, LogEvent.FATAL);
  }

  /*
   * Convenience method for users of the logger API to determine if
   * a specific LogEvent priority is enabled or not.
   */
  public final static boolean isEnabledFor(LogEvent priority)
  {
  	if(m_logListener == null)
    	return false;

		return m_logListener.isEnabledFor(priority);
  }

	/**
	 * This method is called to create a LogEvent from within the logging package
	 * it works in a double dispatch fashion. A LogEvent priority is objectified
	 * as the type of LogEvent that will be created.
	 */
	public final static LogEvent createLogEvent(LogEvent priority)
	{
		return priority.newFor(m_logListener);
	}

	  /*
	   * convenience method for users to be able to set the PrintWriter for logging output.
	  */
	  public static void setLogWriter(PrintWriter logWriter, String logPriority)
	  {
		if (m_logListener == null) new ManagerContext(null, logPriority);
		LogContext ctx = new PrintWriterLogContext(
		                        CONNECTION_LOG,
								logPriority,
								logWriter,
								new PrintWriterXMLLogLayout());

		try
		{
			m_logListener = LogManager.getInstance().createLogListener(ctx);
		}
			catch(LogException e)
			{
				throw new RuntimeException("Error: not able to set the print writer.");
			}

			// generate a nice little log message
		LogEvent event = createLogEvent(LogEvent.INFO);
		event.set("message", "Log Writer has been initialized properly.");
		logInfo(event);
	}

  /**
   * Helper method to perform the log functionality
   */
  final static void log(LogEvent event, LogEvent pri)
  {
  	if (m_logListener != null)
  	{
  		if(m_logListener.isEnabledFor(pri))
      	m_logListener.log(event);
		}
		else
		{
			System.err.println(event);
		}
  }

}
