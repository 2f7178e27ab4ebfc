package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.manager.ManagerFacade;
import com.drabenix.error.eis.TransactionExecuteFailedException;
import com.drabenix.util.io.StreamHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * This class implements the base class for local transactions
 *
 */
public class LocalTransactionImpl implements LocalTransaction {
	protected final ManagedConnectionImpl m_managedConnection;
	protected boolean m_cciTransaction;

	private static final boolean DEBUG = false;
	/** The string identifying this class (for logging purposes) */
	private static final String CLASS_NAME = LocalTransactionImpl.class.getName();

	/**
	 * Constructor
	 *
	 * @throws ResourceException
	 */
	public LocalTransactionImpl(ManagedConnectionImpl managedConnection) throws ResourceException  {
		m_managedConnection = managedConnection;
		// Sent as the "cci" entry of every request, boxed to Boolean. A subclass must set it to
		// true before any request.
		m_cciTransaction    = false;   // must be explicitly set to true via extension
	}

	/**
	 * This method notifies the run-time engine that we are beginning a local transaction
	 *
	 * @throws ResourceException
	 */
	public void begin() throws ResourceException {
		// No transaction state is kept here, so each call is one request, and commit or rollback
		// without a begin is still sent.
		execute(FunctionConstants.BEGIN);
	}

	/**
	 * This method commits the local transaction
	 *
	 * @throws javax.resource.ResourceException
	 */
	public void commit() throws ResourceException {
		execute(FunctionConstants.COMMIT);
	}

	/**
	 * This method rolls back the local transaction
	 *
	 * @throws javax.resource.ResourceException
	 */
	public void rollback() throws ResourceException {
		execute(FunctionConstants.ROLLBACK);
	}

	/**
	 * Provides the session-ID for the method.
	 *
	 * @return The ID for the session
	 *
	 * @throws ResourceException Thrown for exceptions in obtaining the session ID
	 */
	protected String getSessionID() throws ResourceException {
			return m_managedConnection.getSessionID();
	} // end getSessionID

	/**
	 * This method executes the given function name
	 *
	 * @param transactionFunction The function to execute
	 *
	 * @throws ResourceException
	 */
	private void execute(String transactionFunction) throws ResourceException {
		// Setup any reference holders
		InputStream responseStream = null;
		// Submit the request and retrieve the results
		try {
			// Create a map of data to send to the manager
			Map requestData = new HashMap();
			requestData.put("function", transactionFunction);
			// The session ID is fetched inside the try, so a failure to get it is also reported as
			// a failed transaction function.
			requestData.put("session-id", getSessionID());
			requestData.put("cci", m_cciTransaction);

			// Now, send the request to the ManagerFacade and get the response
			ManagerFacade mf = m_managedConnection.getManagerFacade();
			// The response is drained fully and its content discarded. Only success or failure of
			// the exchange matters.
			responseStream = mf.execute(requestData);
			// Consume the response
			StreamHelper.drain(responseStream);
		} catch (Exception e) {
			// getLogWriter declares ResourceException; if it throws here, that exception
			// propagates in place of the wrapped one.
			e.printStackTrace(m_managedConnection.getLogWriter());
			TransactionExecuteFailedException exception = new TransactionExecuteFailedException(e);
			// The name of the failing function is attached so the error identifies which step
			// failed.
			exception.setArguments(transactionFunction);
			throw new EISResourceException(exception);
		} finally {
			// Attempt a close of the response stream to reclaim any acquired resources
			if (responseStream != null) {
				// The close runs on both success and failure. A close error is only logged and
				// never replaces an exception already thrown.
				try {
					responseStream.close();
				}
				catch (Exception e) {
					e.printStackTrace(m_managedConnection.getLogWriter());
				} // end try
			} // end if
		} // end try
	} // end execute

	/**
	 * This method logs the content to the session log
	 *
	 * @param method The (java) method generating the log text
	 * @param message The text to display on the log
	 */
	private void log(String method, String message) {
		// Produces "ClassName::method(): message.", e.g. "...LocalTransactionImpl::begin(): sent."
		// If the log writer is unavailable, the text goes to standard output.
		String logMessage = new StringBuffer().append(CLASS_NAME).append("::").append(method).append("(): ").append(message).append(".").toString();
		try {
			m_managedConnection.getLogWriter().println(logMessage);
		} catch (ResourceException rE) {
			rE.printStackTrace();
			System.out.println(logMessage);
		} // end try
	} // end log

  /**
	 * This method sends a xid transaction to the EIS for processing
	 *
	 * @param xid The object identifying the transaction
	 * @param transactionFunction The function to execute on the transaction
	 * @param flags The flags to pass for the transaction
	 *
	 * @throws XAException
	 */
	public void execute(Xid xid, String transactionFunction, int flags) throws XAException {
		// Setup any reference holders
		InputStream responseStream = null;
		// Submit the request and retrieve the results
		try {
			// Create a map of data to send to the manager
			Map requestData = new HashMap();
			requestData.put("function", transactionFunction);
			// The Xid is sent as its toString() form, so the manager sees only that string ("null" for
			// the functions that name no transaction: recover and the timeouts).
			requestData.put("xa", String.valueOf(xid));
			requestData.put("session-id", getSessionID());
			// Flags are boxed because the request map holds objects only.
			requestData.put("flags", new Integer(flags));
			requestData.put("cci", m_cciTransaction);
			// Now, send the request to the ManagerFacade and get the response
			ManagerFacade mf = m_managedConnection.getManagerFacade();
			responseStream = mf.execute(requestData);
			// Consume the response
			StreamHelper.drain(responseStream);
		} catch (Exception e) {
			try {
				e.printStackTrace(m_managedConnection.getLogWriter());
				TransactionExecuteFailedException exception = new TransactionExecuteFailedException(e);
				exception.setArguments(transactionFunction);
				throw new EISResourceException(exception);
			} catch (ResourceException ex) {
				// XAResource callers take only XAException, so the failure goes to them as one.
				throw (XAException) new XAException(XAException.XAER_RMERR).initCause(ex);
			}
		} finally {
			// Attempt a close of the response stream to reclaim any acquired resources
			if (responseStream != null) {
				try {
					responseStream.close();
				}
				catch (Exception e) {
					// getLogWriter declares ResourceException and this method may only throw
					// XAException, so the logging call needs its own catch.
					try {
						e.printStackTrace(m_managedConnection.getLogWriter());
					} catch (ResourceException ex) {}
				} // end try
			} // end if
		} // end try
	} // end execute
} // end LocalTransactionImpl
