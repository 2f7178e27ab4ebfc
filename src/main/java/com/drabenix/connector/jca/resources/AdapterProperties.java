package com.drabenix.connector.jca.resources;

import com.drabenix.connector.jca.cci.EISInteractionSpec;

import java.io.InputStream;
import java.util.Properties;

import javax.resource.ResourceException;

/**
 * This singleton class is provided to allow query access to the adapter's adapter.properties file. This file
 * contains (you guessed it) adapter properties.
 *
 */
public class AdapterProperties {
	/** The keys of the properties in the adapter properties file */
	private static final String ADAPTER_VERSION              = "adapter.version";
	/**
	 * Each key is read from adapter.properties; a key missing from the file comes back as "" from
	 * getProperty, never null.
	 */
	private static final String ADAPTER_SPECIFICATION_VERSION = "adapter.specification.version";
	private static final String ADAPTER_NAME                 = "adapter.name";
	private static final String ADAPTER_VENDOR               = "adapter.vendor";
	private static final String ADAPTER_DESCRIPTION          = "adapter.description";
	private static final String ADAPTER_PRODUCT_NAME         = "adapter.product.name";
	private static final String ADAPTER_PRODUCT_VERSION      = "adapter.product.version";
	/** The singleton instance of this adapter properties object */
	private static final AdapterProperties instance;

	/** The properties for the adapter */
	private Properties m_properties;

	static {
		// The instance is built during class initialization, so a load failure in the constructor
		// reaches the first user of this class as an ExceptionInInitializerError, and later uses
		// get NoClassDefFoundError.
		instance = new AdapterProperties();
	}

	/** Constructor */
	AdapterProperties() {
		try {
			// A relative resource name resolves against this class's package, so
			// adapter.properties must sit beside the class. If it is absent the stream is null and
			// Properties.load throws NullPointerException, which the catch below converts.
			InputStream in = AdapterProperties.class.getResourceAsStream("adapter.properties");
			m_properties = new Properties();
			m_properties.load(in);
		} catch (Exception e) {
			// Every load failure, a missing file included, becomes one unchecked exception that
			// keeps the original as its cause.
			IllegalStateException ise = new IllegalStateException("The adapter properties could not be loaded.");
			ise.initCause(e);
			throw ise;
		} // end catch
	}

	/**
	 * This method returns the singleton instance of the AdapterProperties object
	 *
	 * @return The singleton instance of the AdapterProperties object
	 */
	public static final AdapterProperties getInstance() {
		return instance;
	}

	/**
	 * This method returns the name of the EIS product to which this adapter is being connected.
	 *
	 * @return The name of the EIS product to which this adapter is being connected
	 *
	 * @throws ResourceException Thrown to prevent an unimplemented method exception if a user invokes this method
	 */
	public String getEISProductName() throws ResourceException {
		// The EIS accessors declare ResourceException, but as written they never throw it; a
		// missing key yields "".
		return getProperty(ADAPTER_PRODUCT_NAME);
	} // end getEISProductName

	/**
	 * This method returns the name of the vendor responsible for the EIS product to which this adapter is being
	 * connected.
	 *
	 * @return The name of the vendor responsible for the EIS product to which this adapter is being connected
	 *
	 * @throws ResourceException Thrown to prevent an unimplemented method exception if a user invokes this method
	 */
	public String getEISVendorName() throws ResourceException {
		return getProperty(ADAPTER_VENDOR);
	} // end getEISVendorName

	/**
	 * This method returns the version of the EIS product to which this adapter is being connected
	 *
	 * @return The version of the EIS product to which this adapter is being connected
	 *
	 * @throws ResourceException Thrown to prevent an unimplemented method exception if a user invokes this method
	 */
	public String getEISProductVersion() throws ResourceException {
		return getProperty(ADAPTER_PRODUCT_VERSION);
	} // end getEISProductVersion

	/**
	 * This method returns the version of this adapter
	 *
	 * @return The version of this adapter
	 *
	 */
	public String getAdapterVersion() {
		return getProperty(ADAPTER_VERSION);
	} // end getAdapterVersion

	/**
	 * This method returns the version of the connector architecture specification this adapter supports
	 *
	 * @return The version of the connector architecture specification this adapter supports
	 *
	 */
	public String getSpecVersion() {
		return getProperty(ADAPTER_SPECIFICATION_VERSION);
	} // end getSpecVersion

	/**
	 * This method returns the name of this adapter
	 *
	 * @return The name of this adapter
	 *
	 */
	public String getAdapterName() {
		return getProperty(ADAPTER_NAME);
	} // end getAdapterName

	/**
	 * This method returns the name of this adapter's vendor
	 *
	 * @return The name of this adapter's vendor
	 *
	 */
	public String getAdapterVendorName() {
		return getProperty(ADAPTER_VENDOR);
	} // end getAdapterVendorName

	/**
	 * This method returns a short description of this adapter
	 *
	 * @return A short description of this adapter
	 *
	 */
	public String getAdapterShortDescription() {
		return getProperty(ADAPTER_DESCRIPTION);
	} // end getAdapterShortDescription

	/**
	 * This method returns the fully qualified class name of the interaction spec this adapter supports
	 *
	 * @return The fully qualified class name of the interaction spec this adapter supports
	 */
	public String[] getInteractionSpecsSupported() {
		// A new one-element array is built on each call, so callers may modify it.
		return new String[] {
			EISInteractionSpec.class.getName()
		};
	} // end getInteractionSpecsSupported

	/**
	 * This method returns whether this adapter supports the execute method which takes both an input AND output record
	 * as arguments
	 *
	 * @return Whether this adapter supports the execute method which takes both an input AND output record as arguments
	 *
	 */
	public boolean supportsExecuteWithInputAndOutputRecord() {
		return true;
	} // end supportsExecuteWithInputAndOutputRecord

	/**
	 * This method returns whether this adapter supports the execute method which takes an input ONLY as its argument
	 *
	 * @return Whether this adapter supports the execute method which takes an input ONLY as its argument
	 *
	 */
	public boolean supportsExecuteWithInputRecordOnly() {
		return true;
	} // end supportsExecuteWithInputRecordOnly

	/**
	 * This method returns whether this adapter supports local mode only transaction processing and object as
	 * represented by the <code>LocalTransaction</code> interface.
	 *
	 * @return Whether this adapter supports local mode only transaction processing
	 *
	 */
	public boolean supportsLocalTransactionDemarcation() {
		return true;
	} // end supportsLocalTransactionDemarcation

	/**
	 * This method looks up a given property and returns its value. "" will get returned when the property is
	 * not found.
	 *
	 */
	private final String getProperty(String propertyName) {
		// Null from Properties means the key is absent; it is mapped to "" so no getter ever
		// returns null.
		String value = m_properties.getProperty(propertyName);
		if (value == null) {
			value = "";
		}
		return value;
	}
} // end AdapterProperties
