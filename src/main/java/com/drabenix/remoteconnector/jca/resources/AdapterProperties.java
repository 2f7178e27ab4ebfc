package com.drabenix.remoteconnector.jca.resources;

import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;

import java.io.InputStream;
import java.util.Properties;

import javax.resource.ResourceException;

/**
 * A single instance is built when the class is initialised. A load failure therefore surfaces as a
 * class-initialisation error on first use, not as a checked exception.
 */
public class AdapterProperties
{
	//-----------
	//-- data --
	//-----------
	private static final String ADAPTER_VERSION = "adapter.version";
	private static final String ADAPTER_SPECIFICATION_VERSION = "adapter.specification.version";
	private static final String ADAPTER_NAME = "adapter.name";
	private static final String ADAPTER_VENDOR = "adapter.vendor";
	private static final String ADAPTER_DESCRIPTION = "adapter.description";
	private static final String ADAPTER_PRODUCT_NAME = "adapter.product.name";
	private static final String ADAPTER_PRODUCT_VERSION = "adapter.product.version";

	private static final AdapterProperties instance = new AdapterProperties();
	
	private Properties m_properties;


	//-------------------
	//-- constructors --
	//-------------------

    /**
     * <p>This constructor loads up the properties file as a resource
     * bundle.</p>
     *
     */
    AdapterProperties()
    {
		try
		{
			// The name has no leading slash, so it is resolved in this class's package. A missing
			// file makes load() fail, and that failure is rethrown below.
			InputStream propsFile = AdapterProperties.class.getResourceAsStream("adapter.properties");
			m_properties = new Properties();
			m_properties.load(propsFile);
		}
		catch (Exception e)
		{
			// initCause keeps the underlying I/O or missing-resource failure visible in the stack
			// trace.
			IllegalStateException ise = new IllegalStateException("The adapter properties could not be loaded.");
			ise.initCause(e);
			throw ise;
		}
    } //-- AdapterProperties() --


	public static final AdapterProperties getInstance()
	{
		return instance;
	} //-- getInstance() --


	//-------------------
	//-- other methods --
	//-------------------
	public String getEISProductName()
		throws ResourceException
	{
		return getProperty(ADAPTER_PRODUCT_NAME);
	} //-- getEISProductName() --



	public String getEISVendorName()
		throws ResourceException
	{
		return getProperty(ADAPTER_VENDOR);
	} //-- getEISVendorName() --



	public String getEISProductVersion()
		throws ResourceException
	{
		return getProperty(ADAPTER_PRODUCT_VERSION);
	} //-- getEISProductVersion() --



	/**
	 * <p>Returns a <code>String</code> containing the version of this
	 * <em>resource adapter</em>.</p>
	 *
	 * @return textual string representation of this resource adapter version
	 *     number
	 */
	public String getAdapterVersion()
	{
		return getProperty(ADAPTER_VERSION);
	} //-- getAdapterVersion() --


	
	/**
	 * <p>Returns a string identifying the <em>J2EE connector architecture
	 * specification version</em>, for which the implementation was designed.</p>
	 *
	 * @return string denoting the J2EE Connector specification version
	 */
	public String getSpecVersion()
	{
		return getProperty(ADAPTER_SPECIFICATION_VERSION);
	} //-- getSpecVersion() --


	/**
	 * <p>Returns a string specifying the <em>name</em> of the resource adapter.</p>
	 *
	 * @return the name of this resource adapter
	 */
	public String getAdapterName()
	{
		return getProperty(ADAPTER_NAME);
	} //-- getAdapterName() --


	/**
	 * <p>Returns a string specifying the <em>name of the vendor name</em> of
	 * this resource adapter.</p>
	 *
	 * @return this resource adapter's vendor name
	 */
	public String getAdapterVendorName()
	{
		return getProperty(ADAPTER_VENDOR);
	} //-- getAdapterVendorName() --


	/**
	 * <p>Returns a textual description of this resource adapter.</p>
	 *
	 * @return textual representation of this resource adapter's description
	 */
	public String getAdapterShortDescription()
	{
		return getProperty(ADAPTER_DESCRIPTION);
	} //-- getAdapterShortDescription() --


	public String[] getInteractionSpecsSupported()
	{
		// A new array on every call, so a caller changing it cannot affect later results.
		return new String[] { EISInteractionSpec.class.getName() };
	} //-- getInteractionSpecsSupported() --

	
	/**
	 * Fixed capability answers. They do not depend on the loaded properties.
	 */
	public boolean supportsExecuteWithInputAndOutputRecord()
	{
		return true;
	} //-- supportsExecuteWithInputAndOutputRecord() --


	public boolean supportsExecuteWithInputRecordOnly()
	{
		return true;
	} //-- supportsExecuteWithInputRecordOnly() --


	public boolean supportsLocalTransactionDemarcation()
	{
		return true;
	} //-- supportsLocalTransactionDemarcation() --


	// internal method
	private final String getProperty(String key)
	{
		String p = m_properties.getProperty(key);
		// Missing keys yield an empty string, so no getter here ever returns null.
		if (p == null) { p = ""; }
		return p;
	} //-- getProperty() --

} //-- AdapterProperties --
