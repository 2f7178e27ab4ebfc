package com.drabenix.remoteconnector.jca.spi;

import com.drabenix.error.eis.TransactionExecuteFailedException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.util.io.StreamHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * Each transaction step is one remote request built from the function name and the session ID. The
 * response is read and discarded.
 */
public class LocalTransactionImpl
	implements LocalTransaction
{
	//---------------------
	//-- static/debugger --
	//---------------------
	private static final boolean DEBUG = false;
	private static final String CLASS_NAME = LocalTransactionImpl.class.getName();

	//-----------
	//-- data --
	//-----------
	protected final ManagedConnectionImpl m_managedConnection;
	/**
	 * False unless a subclass changes it; sent with every request as the "cci" entry.
	 */
	protected boolean m_cciTransaction;


	//-------------------
	//-- constructor --
	//-------------------
	public LocalTransactionImpl(ManagedConnectionImpl a_managedConnection)
		throws ResourceException
	{
		//-- first thing: stash the passed managed connection --
		m_managedConnection = a_managedConnection;
		m_cciTransaction = false;
	} //-- LocalTransactionImpl(ManagedConnectionImpl a_managedConnection) --


	/**
	 * @ejb.interface-method
	 */
	public void begin()
		throws ResourceException
	{
		execute(FunctionConstants.BEGIN);
	} //-- begin() --


	/**
	 * @ejb.interface-method
	 */
	public void commit()
		throws ResourceException
	{
		execute(FunctionConstants.COMMIT);
	} //-- commit() --


	/**
	 * @ejb.interface-method
	 */
	public void rollback()
		throws ResourceException
	{
		execute(FunctionConstants.ROLLBACK);
	} //-- rollback() --


	//----------------------
	//-- internal methods --
	//----------------------

	/**
	 * <p>This method delegates the session id retrieval method off to
	 * the current managed connection.  Having this indirection allows
	 * this class to be overridden, and the session id can come from any
	 * sub-class implementation of a managed connection.</p>
	 *
	 * @return String session id
	 */
	protected String getSessionID()
		throws ResourceException
	{
		// Overridable hook, so a subclass can supply the session ID from another source.
		return m_managedConnection.getSessionID();
	}
	

	//-------------------------------
	//-- internal private methods --
	//-------------------------------
	private void execute(String a_transactionFunction)
		throws ResourceException
	{
		// Stays null when the request fails before a stream is returned, so the finally block only
		// closes a stream that was actually opened.
		InputStream instream = null;
		try
		{
			//-- initialize hash table parameter container --
			Map htParams = new HashMap();

			//-- add remoting function to execute --
			htParams.put("function", a_transactionFunction);

			//-- stash a copy of the session identifier --
			htParams.put("session-id", getSessionID());

			//-- does the transaction object come from CCI? --
			htParams.put("cci", m_cciTransaction);

			// The request map always has exactly three entries: function, session-id and cci.
			instream = m_managedConnection.getManagerFacade().execute(htParams);

			//-- read and discard the response --
			StreamHelper.drain(instream);
		}
		catch (Exception e)
		{
			//-- this prints the exception stack trace to the logging writer.  this
			//-- is a requirement by the JCA specification.
			e.printStackTrace(m_managedConnection.getLogWriter());

			//-- local transaction failed exceptions, as with so many
			//-- other exceptions, are packaged in the TransactionExecuteFailedException --
			TransactionExecuteFailedException exception = new TransactionExecuteFailedException(e);

			//-- attach the particular transaction that raised the
			//-- exception that caused this method's exception --
			exception.setArguments(a_transactionFunction);

			// Every failure, including a ResourceException from the session ID lookup or the
			// facade, is rewrapped with the function name so callers can tell whether begin,
			// commit or rollback failed.
			throw new EISResourceException(exception);
		}
		finally
		{
			// Close failures are logged, not thrown, so they cannot replace the request's own
			// result or exception.
			if (instream != null)
				try { instream.close(); } catch (Exception closeException) { closeException.printStackTrace(m_managedConnection.getLogWriter()); }
		}
	} //-- execute(String a_transactionFunction) --


    private void log(String methodName, String message)
    {
        message = CLASS_NAME + "::" + methodName + "(): " + message + '.';
        try { m_managedConnection.getLogWriter().println(message); }
        catch (ResourceException rE)
        {
            rE.printStackTrace();
            System.out.println(message);
        }
    } //-- log(String methodName, String message) --
	
} //-- LocalTransactionImpl --
