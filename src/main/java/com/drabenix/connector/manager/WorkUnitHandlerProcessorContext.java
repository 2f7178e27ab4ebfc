package com.drabenix.connector.manager;

import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;

import javax.naming.NamingException;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * A package-private class that is used to create and manage the customization
 * of the Processor used by the WorkUnitHandler.
 */
final class WorkUnitHandlerProcessorContext implements ProcessorContext {

	// *********************************
	// Private Constants
	// *********************************
	private static final String PROPERTIES_BIND_NAME = "ServerConfiguration.Globals.ThreadPooling";
	/**
	 * These keys are read from the Properties bound under PROPERTIES_BIND_NAME. maxCapacity and
	 * maxIdleTime also accept UNLIMITED in any letter case.
	 */
	private static final String MAXIMUM_POOL_SIZE = "maxCapacity";
	private static final String MINIMUM_POOL_SIZE = "minCapacity";
	private static final String MAXIMUM_IDLE_TIME = "maxIdleTime";
	private static final String IS_DAEMON = "isDaemon";
	private static final String UNLIMITED = "UNLIMITED";

	// ******************************************
	// Private Member Variables *
	// ******************************************
	private final Processor m_parentProcessor;
	/**
	 * These fields are overwritten on every reload triggered by the naming listener.
	 */
	private int m_minimumPoolSize;
	private int m_maximumPoolSize;
	private long m_maximumIdleTime;
	private boolean m_isDaemon;

	/**
	 * Create a context for a Processor. This constructor properly bounds a
	 * WorkUnitHandlerProcessorContext to its Processor.
	 * 
	 * @param parent
	 *            the <code>Processor</code> bound to a
	 *            WorkUnitHandlerProcessorContext.
	 * 
	 * @throws Exception
	 *             if the configuration cannot be looked up
	 */
	WorkUnitHandlerProcessorContext(Processor parent) throws Exception {
		// This must be set before loadProperties, because loadProperties ends by calling configure
		// on this processor.
		m_parentProcessor = parent;

		// Set up a naming Listener to listen for configuration changes.
		javax.naming.event.EventContext ic = (javax.naming.event.EventContext) Home.getInitialContext();
		ProcessorConfigurationListener configurationListener = new ProcessorConfigurationListener();
		// Only changes to the named object itself are reported.
		// The listener is added before the first load, so a change made during that load
		// still causes a reload.
		ic.addNamingListener(PROPERTIES_BIND_NAME, javax.naming.event.EventContext.OBJECT_SCOPE, configurationListener);
		// Load all of the properties the first time.
		loadProperties();
	}

	/**
	 * Logs info messages for the processor.
	 * 
	 * @param a_sourceObject
	 *            the object info was logged for.'
	 * @param a_message
	 *            the message that was logged.
	 */
	public void logInfo(Object a_sourceObject, String a_message) {
	}

	/**
	 * Logs exceptions for the processor.
	 * 
	 * @param exception
	 *            The exception that is being logged.
	 * @param message
	 *            the message associated with the exception.
	 */
	public void logException(Exception exception, String message) {
	}

	/**
	 * Get the maximum thread pool size.
	 * 
	 * @return returns the maximum thread pool size.
	 */
	public int getMaximumPoolSize() {
		return m_maximumPoolSize;
	}

	/**
	 * Get the minimum thread pool size.
	 * 
	 * @return returns the minimum thread pool size.
	 */
	public int getMinimumPoolSize() {
		return m_minimumPoolSize;
	}

	/**
	 * Get the maximum idle time in millis for the pooled threads.
	 * Idle is defined as the time from the end of the last request
	 * to the beginning of the next request.
	 * 
	 * @return returns the maximum idle time for pooled threads.
	 */
	public long getMaximumIdleTime() {
		return m_maximumIdleTime;
	}

	/**
	 * Will the Worker Threads be set up as daemon threads.
	 * 
	 * @return whether or not the Worker Threads will be run as daemon Threads.
	 */
	public boolean isDaemon() {
		return m_isDaemon;
	}

	/**
	 * A string representation of this Context.
	 * 
	 * @return the string representation of this Processor Context.
	 */
	public String toString() {
		UnsyncStringBuffer desc = new UnsyncStringBuffer();
		desc.append("WorkUnitHandlerProcessorContext[ ");
		desc.append(" maximumPoolSize: " + m_maximumPoolSize);
		desc.append(" minimumPoolSize: " + m_minimumPoolSize);
		desc.append(" maximumIdleTime: " + m_maximumIdleTime);
		desc.append(" isDaemon: " + m_isDaemon + " ]");
		return desc.toString();
	}

	/**
	 * A private method that loads the props.
	 */
	private void loadProperties() throws NamingException {
		javax.naming.event.EventContext ic = (javax.naming.event.EventContext) Home.getInitialContext();
		// A NamingException from this lookup stops the method before any field changes, so the
		// previous values stay in effect. A missing or non-numeric minCapacity throws
		// NumberFormatException instead.
		java.util.Properties properties = (java.util.Properties) ic.lookup(PROPERTIES_BIND_NAME);

		String maxPoolSizeString = properties.getProperty(MAXIMUM_POOL_SIZE);

		// equalsIgnoreCase(null) is false, so a missing maxCapacity goes to parseInt and throws.
		// For example, "unlimited" gives Integer.MAX_VALUE and "25" gives 25.
		if (UNLIMITED.equalsIgnoreCase(maxPoolSizeString)) {
			m_maximumPoolSize = Integer.MAX_VALUE;
		}
		else {
			m_maximumPoolSize = Integer.parseInt(maxPoolSizeString);
		}

		m_minimumPoolSize = Integer.parseInt(properties.getProperty(MINIMUM_POOL_SIZE));

		String maxIdleTimeString = properties.getProperty(MAXIMUM_IDLE_TIME);

		// The value is in milliseconds. UNLIMITED gives Long.MAX_VALUE, and "60000" gives one
		// minute.
		if (UNLIMITED.equalsIgnoreCase(maxIdleTimeString)) {
			m_maximumIdleTime = Long.MAX_VALUE;
		}
		else {
			m_maximumIdleTime = Long.parseLong(maxIdleTimeString);
		}
		// Worker threads are always non-daemon, whatever the configuration holds.
		m_isDaemon = false;
		// Tell the processor that it's context is reconfigured.
		// If this is the original configuration of the processor then it's a
		// nop.

		m_parentProcessor.configure(this);
	}

	/**
	 * An inner class used to react to changes in the naming listener and thus
	 * modify the processors configuration.
	 */
	private final class ProcessorConfigurationListener implements ObjectChangeListener {
		/**
		 * Called by the naming provider when the object in the name space has
		 * changed. Basically at this point the method just calls
		 * loadProperties() to reload the property values.
		 * 
		 * @param evt
		 *            the object that was changed.
		 */
		public void objectChanged(NamingEvent evt) {
			try {
				// Only NamingException is caught, and logException has an empty body. Any other
				// exception leaves this method.
				loadProperties();
			}
			catch (NamingException e) {
				logException(e, e.getMessage());
			}
		}

		/**
		 * Called by the naming provider when an exception is thrown. At this
		 * point just do nothing and continue.
		 * 
		 * @param evt
		 *            the object that was changed.
		 */
		public void namingExceptionThrown(NamingExceptionEvent evt) {
		}
	}
}
