/*
 * STAND-IN for the database engine, which cannot be had here.
 * It computes each answer from the request: queries are evaluated as XQuery
 * with Saxon-HE, and sessions, locks and transactions are kept in memory.
 * Sessions are those of the sign-in stand-in, UserAuthenticationHandler.
 */
package com.drabenix.stubs;

import com.drabenix.server.ServerFacade;
import com.drabenix.util.io.Message;
import com.drabenix.util.io.MessageEvent;
import com.drabenix.util.io.MessageInputStream;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.workunit.WorkUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;

/**
 * The engine stand-in: runs each work unit by its "function" entry and writes the
 * answer as metadata, then data; an error goes in-band before the metadata.
 */
public final class XQueryServerFacade implements ServerFacade
{
	private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/** The XA functions' names (ConnectorConstants.XA_*). */
	private static final List XA_FUNCTIONS = Arrays.asList(new String[] {"start", "end", "prepare", "xa_commit", "xa_rollback", "recover", "forget", "getTimeout", "setTimeout"});

	private final Processor m_processor = new Processor(false);

	/** Prepared statements: statement id to XQueryExecutable. */
	private final Map m_statements = new HashMap();

	/** Long-term locks: id to the holding session. */
	private final Map m_locks = new HashMap();

	/** Sessions with a local transaction begun. */
	private final Set m_transactions = new HashSet();

	/** XA branches: Xid string to "active", "ended" or "prepared". */
	private final Map m_branches = new HashMap();

	/** XA timeouts: session to Integer seconds. */
	private final Map m_timeouts = new HashMap();

	private long m_lastStatement;

	public void execute(WorkUnit workUnit)
	{
		Map request = workUnit.getData();
		OutputStream out = workUnit.getOutputStream();
		Map metaData = new HashMap();
		metaData.put("is-xml", Boolean.FALSE);
		metaData.put("content-type", "text/plain");
		if (request.get("query-options") != null)
			metaData.put("query-options", request.get("query-options"));
		try
		{
			byte[] answer = new byte[0];
			try
			{
				answer = run(request, readInput(workUnit.getInputStream()), metaData).getBytes("UTF-8");
			}
			catch (Exception e)
			{
				// Only JDK exceptions go as they are: the client may not have the engine's classes.
				Throwable error = e.getClass().getName().startsWith("java") ? e : new Exception(e.getMessage());
				MessageInputStream.writeMessage(out, MessageEvent.EXCEPTION, new Message(error));
			}
			MessageInputStream.writeMessage(out, MessageEvent.METADATA, new Message(metaData));
			MessageInputStream.writeData(out, answer, 0, answer.length);
		}
		catch (IOException e)
		{
			// The client has gone; nothing can reach it.
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Runs one request.
	 * @return The answer's data, as text.
	 */
	private String run(Map request, byte[] data, Map metaData) throws Exception
	{
		String function = (String) request.get("function");
		String session = (request.get("session-id") == null) ? null : request.get("session-id").toString();
		if ("logon".equals(function))
			return UserAuthenticationHandler.openSession((String) request.get("user-name"), (String) request.get("user-password"));
		if (!UserAuthenticationHandler.hasSession(session))
			throw new SecurityException("Unknown session: " + session);
		if ("logoff".equals(function))
		{
			synchronized (this)
			{
				UserAuthenticationHandler.closeSession(session);
				m_transactions.remove(session);
				m_timeouts.remove(session);
				m_locks.values().removeAll(Collections.singleton(session));
			}
			return "";
		}
		if ("query".equals(function) || "prepared-query".equals(function) || "callable-query".equals(function))
			return query(function, request, data, metaData);
		if ("lock".equals(function) || "unlock".equals(function))
		{
			Object id = (request.get("id") != null) ? request.get("id") : request.get("uri");
			if (id == null)
				throw new IllegalArgumentException("No id to " + function + ".");
			synchronized (this)
			{
				Object holder = m_locks.get(id);
				if (holder != null && !holder.equals(session))
					throw new IllegalStateException(id + " is locked by another session.");
				if ("lock".equals(function))
					m_locks.put(id, session);
				else
					m_locks.remove(id);
			}
			return "";
		}
		if ("begin".equals(function))
		{
			synchronized (this)
			{
				if (!m_transactions.add(session))
					throw new IllegalStateException("A transaction has already begun.");
			}
			return "";
		}
		if ("commit".equals(function) || "rollback".equals(function))
		{
			synchronized (this)
			{
				if (!m_transactions.remove(session))
					throw new IllegalStateException("No transaction to " + function + ".");
			}
			return "";
		}
		if (!XA_FUNCTIONS.contains(function))
			throw new IllegalArgumentException("Unknown function: " + function);
		return xa(function, (String) request.get("xa"), session, (request.get("flags") == null) ? 0 : ((Integer) request.get("flags")).intValue());
	}

	/**
	 * Compiles a statement, or takes a prepared one, and evaluates it; a prepared-query
	 * with a statement is only compiled and kept.
	 */
	private String query(String function, Map request, byte[] data, Map metaData) throws Exception
	{
		String statement = (String) request.get("statement");
		String statementId = (String) request.get("statement-id");
		XQueryExecutable executable;
		if (statement != null)
		{
			executable = m_processor.newXQueryCompiler().compile(statement);
			if ("prepared-query".equals(function))
			{
				synchronized (this)
				{
					statementId = "statement-" + (++m_lastStatement);
					m_statements.put(statementId, executable);
				}
				metaData.put("statement-id", statementId);
				return "";
			}
		}
		else
		{
			synchronized (this)
			{
				executable = (XQueryExecutable) m_statements.get(statementId);
			}
			if (executable == null)
				throw new IllegalArgumentException("No statement, and no prepared statement " + statementId + ".");
		}
		if (statementId != null)
			metaData.put("statement-id", statementId);

		XQueryEvaluator evaluator = executable.load();
		Map variables = (Map) request.get("properties");
		if (variables != null)
		{
			for (Iterator i = variables.values().iterator(); i.hasNext();)
			{
				Object[] variable = (Object[]) i.next();
				String name = (String) variable[0];
				evaluator.setExternalVariable(new QName(name.startsWith("$") ? name.substring(1) : name), atomic((String) variable[1], (String) variable[2]));
			}
		}
		if (data.length > 0)
		{
			String text = new String(data, "UTF-8");
			if (text.trim().startsWith("<") || text.startsWith("\uFEFF<"))
				evaluator.setContextItem(m_processor.newDocumentBuilder().build(new StreamSource(new ByteArrayInputStream(data))));
			else
				evaluator.setContextItem(new XdmAtomicValue(text));
		}
		XdmValue result = evaluator.evaluate();

		boolean isXML = result.size() > 0;
		for (Iterator i = result.iterator(); i.hasNext();)
			isXML &= ((XdmItem) i.next()).isNode();
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		Serializer serializer = m_processor.newSerializer(serialized);
		serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
		serializer.serializeXdmValue(result);
		metaData.put("is-xml", Boolean.valueOf(isXML));
		metaData.put("content-type", isXML ? "text/xml" : "text/plain");
		return serialized.toString("UTF-8");
	}

	/**
	 * @return The value typed as the xs: type named (any prefix), or untyped when the type is none of those.
	 */
	private XdmAtomicValue atomic(String type, String value) throws SaxonApiException
	{
		ItemType itemType;
		try
		{
			itemType = new ItemTypeFactory(m_processor).getAtomicType(new QName(XML_SCHEMA, type.substring(type.indexOf(':') + 1)));
		}
		catch (Exception e)
		{
			itemType = ItemType.UNTYPED_ATOMIC;
		}
		return new XdmAtomicValue(value, itemType);
	}

	/**
	 * Runs an XA function on a branch.
	 * @return prepare: the vote (XAResource.XA_OK); recover: the prepared Xids, one a line;
	 * getTimeout: the seconds; setTimeout: "true"; the others: nothing.
	 */
	private synchronized String xa(String function, String xid, String session, int flags) throws XAException
	{
		if ("recover".equals(function))
		{
			StringBuffer xids = new StringBuffer();
			for (Iterator i = m_branches.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry branch = (Map.Entry) i.next();
				if ("prepared".equals(branch.getValue()))
					xids.append(branch.getKey()).append('\n');
			}
			return xids.toString();
		}
		if ("getTimeout".equals(function))
			return String.valueOf(m_timeouts.containsKey(session) ? m_timeouts.get(session) : new Integer(0));
		if ("setTimeout".equals(function))
		{
			if (flags < 0)
				throw xaError(XAException.XAER_INVAL, "Negative timeout: " + flags);
			m_timeouts.put(session, new Integer(flags));
			return "true";
		}
		if (xid == null)
			throw xaError(XAException.XAER_INVAL, "No Xid for " + function + ".");
		String state = (String) m_branches.get(xid);
		if ("start".equals(function) && (flags & (XAResource.TMJOIN | XAResource.TMRESUME)) == 0)
		{
			if (state != null)
				throw xaError(XAException.XAER_DUPID, "Transaction already known: " + xid);
			m_branches.put(xid, "active");
		}
		else if (state == null)
			throw xaError(XAException.XAER_NOTA, "Unknown transaction: " + xid);
		else if ("start".equals(function))
			m_branches.put(xid, expect(xid, state, "prepared".equals(state) ? "active" : state, "active"));
		else if ("end".equals(function))
			m_branches.put(xid, expect(xid, state, "active", "ended"));
		else if ("prepare".equals(function))
		{
			m_branches.put(xid, expect(xid, state, "ended", "prepared"));
			return String.valueOf(XAResource.XA_OK);
		}
		else if ("xa_commit".equals(function))
			m_branches.remove(expect(xid, state, ((flags & XAResource.TMONEPHASE) != 0) ? "ended" : "prepared", xid));
		else
			m_branches.remove(xid);
		return "";
	}

	/**
	 * @return next, when the branch is in the expected state.
	 * @throws XAException XAER_PROTO otherwise.
	 */
	private static String expect(String xid, String state, String expected, String next) throws XAException
	{
		if (!expected.equals(state))
			throw xaError(XAException.XAER_PROTO, "Transaction " + xid + " is " + state + ", not " + expected + ".");
		return next;
	}

	private static XAException xaError(int errorCode, String message)
	{
		XAException error = new XAException(message);
		error.errorCode = errorCode;
		return error;
	}

	/**
	 * @return All the request's uploaded data; the input is closed.
	 */
	private static byte[] readInput(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (in != null)
		{
			try
			{
				StreamHelper.copy(in, data, 4096);
			}
			finally
			{
				in.close();
			}
		}
		return data.toByteArray();
	}
}
