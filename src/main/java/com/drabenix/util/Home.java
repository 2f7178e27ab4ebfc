package com.drabenix.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * The server's naming context, held in memory: the settings are bound in it,
 * and a rebind tells the listeners of that name.
 */
public final class Home
{
	/** The naming context, or null before the first use and after shutdown. */
	private static EventContext m_context;

	/**
	 * @return The server's naming context, an EventContext that takes names as Strings:
	 * lookup, bind, rebind, unbind, addNamingListener and removeNamingListener.
	 */
	public static synchronized Context getInitialContext()
	{
		if (m_context == null)
		{
			m_context = (EventContext) Proxy.newProxyInstance(Home.class.getClassLoader(),
				new Class[] { EventContext.class }, new MemoryContext());
		}
		return m_context;
	}

	/** Ends the naming context: its bindings and listeners are dropped. */
	public static synchronized void shutdown()
	{
		m_context = null;
	}

	/** The bindings and listeners behind the naming context. */
	private static final class MemoryContext implements InvocationHandler
	{
		/** The bound objects by name. */
		private final Map m_bindings = new HashMap();

		/** The listeners, a List by name. */
		private final Map m_listeners = new HashMap();

		public synchronized Object invoke(Object proxy, Method method, Object[] args) throws NamingException
		{
			String operation = method.getName();
			String name = (args == null || args.length == 0) ? null : String.valueOf(args[0]);
			if (operation.equals("lookup"))
			{
				if (!m_bindings.containsKey(name))
				{
					throw new NameNotFoundException(name);
				}
				return m_bindings.get(name);
			}
			if (operation.equals("bind") || operation.equals("rebind"))
			{
				Object old = m_bindings.put(name, args[1]);
				if (operation.equals("rebind") && old != null)
				{
					NamingEvent event = new NamingEvent((EventContext) proxy, NamingEvent.OBJECT_CHANGED,
						new Binding(name, args[1]), new Binding(name, old), null);
					List listeners = (List) m_listeners.get(name);
					for (Iterator i = new ArrayList(listeners == null ? new ArrayList() : listeners).iterator(); i.hasNext();)
					{
						event.dispatch((NamingListener) i.next());
					}
				}
				return null;
			}
			if (operation.equals("unbind"))
			{
				m_bindings.remove(name);
				return null;
			}
			if (operation.equals("addNamingListener"))
			{
				if (!m_listeners.containsKey(name))
				{
					m_listeners.put(name, new ArrayList());
				}
				((List) m_listeners.get(name)).add((ObjectChangeListener) args[2]);
				return null;
			}
			if (operation.equals("removeNamingListener"))
			{
				for (Iterator i = m_listeners.values().iterator(); i.hasNext();)
				{
					((List) i.next()).remove(args[0]);
				}
				return null;
			}
			if (operation.equals("close"))
			{
				return null;
			}
			if (operation.equals("targetMustExist"))
			{
				return Boolean.FALSE;
			}
			if (operation.equals("toString"))
			{
				return "Home" + m_bindings.keySet();
			}
			if (operation.equals("hashCode"))
			{
				return new Integer(System.identityHashCode(proxy));
			}
			if (operation.equals("equals"))
			{
				return Boolean.valueOf(proxy == args[0]);
			}
			throw new OperationNotSupportedException(operation);
		}
	}
}
