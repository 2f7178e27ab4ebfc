/*
 * Builds each log's listener as a PrintWriterLogAdapter over the manager's shared context; the
 * given context must be a PrintWriterLogContext, or the cast throws ClassCastException.
 */
package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogCreateException;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

public final class PrintWriterLogManager extends LogManager {

  protected final LogListener constructLogListener(LogContext logContext)
    throws LogException, LogCreateException {

    return new PrintWriterLogAdapter(this.m_logManagerContext, (PrintWriterLogContext) logContext);
  }

}
