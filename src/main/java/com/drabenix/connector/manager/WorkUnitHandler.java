package com.drabenix.connector.manager;

import com.drabenix.server.ServerFacade;
import com.drabenix.util.Home;
import com.drabenix.util.log.XmlLogEvent;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.workunit.WorkUnit;
import com.drabenix.util.workunit.WorkUnitFactory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The WorkUnitHandler is a message handler used to process run-workunit and
 * shutdown messages. Each run-workunit message is turned into a workunit task
 * that is executed by the task processor; a shutdown message unregisters the
 * handler and shuts down the processor.
 */
public final class WorkUnitHandler implements MessageHandler {
	/** Singleton handle */
	private static WorkUnitHandler instance;

	/** Connection manager used to handle pending responses and register the handler */
	private static ConnectionManager connectionManager;

	/** The processor that executes the workunit task */
	private static Processor processor;

	/**
	 * Formatted name of this class for logging purposes.
	 */
	private final static String CLASS_NAME = WorkUnitHandler.class.getName();

	/**
	 * Client Connection log events object used for creation of log tokens.
	 */
	private static XmlLogEvent logevent;

	/**
	 * Log listener used for logging.
	 */
	private static LogListener m_traceLog = null;
	static {
		// Get the trace log listener.
		try {
			// The lookup runs once, at class load. If it fails, m_traceLog stays null, so every
			// later use checks for null first.
			m_traceLog = LogManager.getInstance().getLogListener("TraceLog");
		}
		catch (Exception ex) {
			System.err.println("WorkUnitHandler failed to get reference to " + "trace log");
		}
	}

	/**
	 * Blank constructor, only to create a singleton of the workunit handler.
	 * 
	 * @throws Exception
	 *             if the task processor cannot be created
	 */
	private WorkUnitHandler() throws Exception {
		// create the task processor
		createTaskProcessor();
	}

	/**
	 * Method used to process messages we are interested in via a case
	 * statement. Run-workunit messages are handed to the task processor,
	 * shutdown messages shut the handler down; all others are ignored.
	 * 
	 * @param message
	 *            - the message we are processing
	 */
	public final void processMessage(Message message) {
		// now switch based on message
		switch (message.getOperation()) {
		case Message.OPERATION_REQUEST: // run workunit
			handleRequest(message);
			break;

		case Message.OPERATION_SERVER_SHUTDOWN: // shutdown
			shutDown();
			break;

		// Any operation other than 0 and 98 is dropped without logging.
		default:
			break;
		}
	}

	/**
	 * 
	 * When created, registers this handler with the connection manager; the
	 * constructor creates the task processor.
	 * 
	 * @return the singleton instance of this task, creates it if needed
	 * 
	 * @exception Exception
	 *                if for some reason we cannot properly be registered with
	 *                the connection manager
	 */
	public static final synchronized WorkUnitHandler getWorkUnitHandler() throws Exception {
		// create singleton, register handler
		if (instance == null) {
			// The constructor builds the processor before the handler is registered, so a message
			// delivered right after registration finds a processor. If the constructor throws,
			// instance stays null and the next call tries again.
			instance = new WorkUnitHandler();
			// register the handler for the message we want
			connectionManager = ConnectionManager.getConnectionManager();
			// connectionManager is assigned only here, so handleRequest and shutDown depend on
			// getWorkUnitHandler having completed once.
			connectionManager.setMessageHandler(instance);
		}
		return instance;
	}

	/**
	 * 
	 * receives a message and starts workunit processing by creating and passing
	 * a workunittask to the task processor. The workunit is extracted from the
	 * message, bound with appropriate streams, and put in its own task.
	 * 
	 * @param message
	 *            the workunit message delivered to the workunit handler
	 */
	private void handleRequest(Message message) {
		try {
			// Make sure the task processor has been created.
			if (null == processor) {
				// shutDown sets processor to null, so a run-workunit message that arrives later
				// builds a fresh processor here.
				createTaskProcessor();
			}
			// remove the workunit associated with the request and set up its
			// streams
			WorkUnit workUnit = (WorkUnit) message.removeMessageObject();
			// The workunit's input is the message trailer and its output is the response stream. A
			// null workunit makes the WorkUnitTask constructor throw, which lands in the catch
			// below.
			InputStream in = message.getTrailer();
			OutputStream out = connectionManager.response(message);
			WorkUnitFactory.bind(workUnit, in, out);

			// create a new workunit task containing the workunit and add it to
			// be processed
			WorkUnitTask task = new WorkUnitTask(workUnit);
			processor.execute(task);
		}
		catch (Exception ex) {
			// Failures are only written to the trace log, and only when it was obtained at class
			// load. Nothing is written to the response stream here.
			if (m_traceLog != null && m_traceLog.isEnabledFor(LogEvent.ERROR)) {
				LogEvent event = LogEvent.ERROR.newFor(m_traceLog);
				event.set("message", ex.getMessage());
				event.set("exception", ex);
				m_traceLog.log(event);
			}
		}
	}

	/**
	 * Unregisters this handler from the connection manager, closes the task
	 * processor and shuts down Home. Called in response to a shutdown message.
	 * 
	 */
	public final void shutDown() {
		// unregister message handler. May not receive any more if called
		// by connection unit shutdown. But certainly that is appropriate.
		connectionManager.unregisterMessageHandler(instance);
		// The handler is unregistered first so no new requests arrive. Clearing processor lets
		// handleRequest recreate it on demand.
		processor.close();
		// tell server processor there's no one there
		processor = null;
		// call home to deactivate
		Home.shutdown();
	}

	/**
	 * Create the task processor used to execute workunit tasks.
	 */
	private final static void createTaskProcessor() throws Exception {
		// Create the processor.
		// Get processor factory.
		processor = ProcessorFactory.getProcessorFactory().createProcessor("WorkUnitHandler");
		// Create the context for the processor.
		ProcessorContext processorContext = new WorkUnitHandlerProcessorContext(processor);
		// Pass the context to the processor to configure it.
		processor.configure(processorContext);
	}

	/**
	 * Set server implementation
	 */
	public static void setSystemFacadeImpl(ServerFacade systemFacadeImpl) {
		// The facade is a static field read by each task when it executes, so this also affects
		// tasks already queued.
		WorkUnitTask.setSystemFacadeImpl(systemFacadeImpl);
	}

}
