/*
 * Formats a log event as the text that a print-writer adapter prints.
 */
package com.drabenix.remoteconnector.manager.log;

import com.drabenix.util.nlog.LogEvent;

public interface LogLayout {

    String format (final LogEvent event);

}
