/*
 * Supplies the base log manager with listeners that print each event to a writer, pairing each
 * print-writer context with the manager's context, whose logging switch the adapter also checks.
 */
package com.drabenix.remoteconnector.manager.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogCreateException;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

public final class PrintWriterLogManager extends LogManager {

    /** Creates a PrintWriterLogAdapter for the given PrintWriterLogContext */
    protected final LogListener constructLogListener (final LogContext logContext)
        throws LogException, LogCreateException {

        // Any context that is not a PrintWriterLogContext fails this cast with ClassCastException.
        return new PrintWriterLogAdapter(m_logManagerContext, (PrintWriterLogContext)logContext);

    }

}
