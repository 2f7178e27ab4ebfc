package com.drabenix.connector.jca.spi;

import com.drabenix.connector.ConnectorConstants;

import javax.resource.ResourceException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of a managed connection: each call sends its XA function to
 * the EIS through the connection's LocalTransactionImpl.
 */
public class XAResourceImpl implements XAResource {
	/** Sends the XA functions for the managed connection's session. */
	private final LocalTransactionImpl m_transaction;

	/** The transaction timeout in seconds, as last set. */
	private int m_timeout;

	/**
	 * Constructor
	 *
	 * @param managedConnection The managed connection whose session takes part in the transactions
	 * @throws ResourceException
	 */
	public XAResourceImpl(ManagedConnectionImpl managedConnection) throws ResourceException {
		m_transaction = new LocalTransactionImpl(managedConnection);
	}

	public void start(Xid xid, int flags) throws XAException {
		m_transaction.execute(xid, ConnectorConstants.XA_START, flags);
	}

	public void end(Xid xid, int flags) throws XAException {
		m_transaction.execute(xid, ConnectorConstants.XA_END, flags);
	}

	public int prepare(Xid xid) throws XAException {
		m_transaction.execute(xid, ConnectorConstants.XA_PREPARE, TMNOFLAGS);
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		m_transaction.execute(xid, ConnectorConstants.XA_COMMIT, onePhase ? TMONEPHASE : TMNOFLAGS);
	}

	public void rollback(Xid xid) throws XAException {
		m_transaction.execute(xid, ConnectorConstants.XA_ROLLBACK, TMNOFLAGS);
	}

	public void forget(Xid xid) throws XAException {
		m_transaction.execute(xid, ConnectorConstants.XA_FORGET, TMNOFLAGS);
	}

	/**
	 * The EIS's answer is not read back, so no transaction is reported in doubt.
	 */
	public Xid[] recover(int flag) throws XAException {
		m_transaction.execute(null, ConnectorConstants.XA_RECOVER, flag);
		return new Xid[0];
	}

	public int getTransactionTimeout() throws XAException {
		m_transaction.execute(null, ConnectorConstants.XA_GET_TIMEOUT, TMNOFLAGS);
		return m_timeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		m_transaction.execute(null, ConnectorConstants.XA_SET_TIMEOUT, seconds);
		m_timeout = seconds;
		return true;
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		return xares == this;
	}
}
