package com.drabenix.connector.manager;

import com.drabenix.error.TLException;
import com.drabenix.server.ServerFacade;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.util.log.XmlLogEvent;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.workunit.WorkUnit;

/**
 * A Worker that performs the work associated with a workunit by passing it to
 * the server facade.
 */
public final class WorkUnitTask implements Worker {

	// given a message, process it
	private WorkUnit m_workUnit;

	/**
	 * Formatted name of this class for logging purposes.
	 */
	private final static String CLASS_NAME = WorkUnitTask.class.getName();

	/** The system facade; may be replaced through setSystemFacadeImpl */
	private static ServerFacade systemFacade;

	static {
		try {
			// If the lookup fails the facade stays null, and setSystemFacadeImpl has to supply one
			// before any task runs.
			systemFacade = ServerFacadeFactory.getServer();
		}
		catch (Exception ex) {
			systemFacade = null;
		}
	}

	/**
	 * Client Connection log events object used for creation of log tokens.
	 */
	private static XmlLogEvent logevent;

	/**
	 * 
	 * the constructor for the task. Basically just assigns the workunit to the
	 * task to be processed
	 * 
	 * @param workUnit
	 *            the workunit to be processed
	 * 
	 * @exception Exception
	 *                if the workunit is null
	 */
	public WorkUnitTask(WorkUnit workUnit) throws Exception {
		// Checking at construction makes a null workunit fail in handleRequest rather than later
		// on a worker thread.
		if (null == workUnit) {
			throw new Exception("The WorkUnit to be executed cannot "
					+ "be null.");
		}
		// just assign the workunit
		m_workUnit = workUnit;
	}

	/**
	 * Execute the workunit by passing it to the server facade. Failures are
	 * logged to the connection log.
	 * 
	 * @see com.drabenix.util.ntask.Worker#execute()
	 */
	public void execute() {
		try {
			// The static facade is read at execution time. Only TLException is caught and logged;
			// anything else propagates to the processor.
			systemFacade.execute(m_workUnit);
		}
		catch (TLException ex) {
			// trace log work unit failure
			if (ConnectionManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent event = LogEvent.ERROR.newFor(ConnectionManager.getConnectionLogListener());
				event.set("exception", ex);
				ConnectionManager.logConnectionEvent(event);
			}
		}
	}

	protected void timeOut() {
		// should probably cleanup any resources
	}

	/**
	 * Set server implementation
	 */
	static void setSystemFacadeImpl(ServerFacade systemFacadeImpl) {
		// This single static field is shared by every task.
		systemFacade = systemFacadeImpl;
	}

}
