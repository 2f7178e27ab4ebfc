package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogEvent;

/**
 * Turns one LogEvent into the text line that PrintWriterLogAdapter writes.
 */
public interface LogLayout
{

  /**
   * Format the log event into a string.
   *
   * @param event The log event to format.
   * @return The formatted log event.
   */

  public String format(LogEvent event);

}
