package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.resources.AdapterProperties;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Implementation of the ManagedConnectionMetaData interface.
 *
 ***/
public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData
{
  /** Reference to the ManagedConnectionImpl instance owning this ManagedConnectionMetaDataImpl. */
  private final ManagedConnectionImpl m_managedConnection;

  /** Reference to the AdapterProperties instance containing resource adapter information */
  private final AdapterProperties m_metaData;

  /**
   * Private default constructor. Overriding the default constructor as private in order to force
   * the use of the public one.
   */
  private ManagedConnectionMetaDataImpl()
  {
    m_managedConnection = null;
    m_metaData = null;
  }

  /**
   * Constructor.
   *
   * @param managedConnection ManagedConnectionImpl to which this ManagedConnectionMetaDataImpl is
   *        related to.
   *
   * @exception ResourceException Generic exception.
   */
  public ManagedConnectionMetaDataImpl(ManagedConnectionImpl managedConnection)
    throws ResourceException
  {
    // Any Throwable from loading the adapter properties, errors included, is wrapped in
    // EISResourceException after its trace is written to the connection's log writer.
    try
    {
      m_managedConnection = managedConnection;
      m_metaData = AdapterProperties.getInstance();
    }
	  catch (final Throwable e)
    {
      final ResourceException re = new EISResourceException(e);
	    e.printStackTrace(managedConnection.getLogWriter());
	    throw re;
    }
  }

  /**
   * Returns the EIS product name.
   *
   * @return EIS product name.
   *
   * @exception ResourceException Generic exception.
   */
  public String getEISProductName() throws ResourceException {
    // Product name and version come from the shared AdapterProperties instance, not from the
    // server.
    return m_metaData.getEISProductName();
  }

  /**
   * Returns the EIS product version.
   *
   * @return EIS product version.
   *
   * @exception ResourceException Generic exception.
   */
  public String getEISProductVersion() throws ResourceException {
    return m_metaData.getEISProductVersion();
  }

  /**
   * Returns the maximum number of connections that this resource adapter can support.
   *
   * @return Maximum number of connections that this resource adapter can support.
   *
   * @exception ResourceException Generic exception.
   */
  public int getMaxConnections() throws ResourceException {
    // A fixed value, independent of any pool size or server limit.
    return Integer.MAX_VALUE;
  }

  /**
   * Returns the name of the user currently associated with the ManagedConnectionImpl instance.
   *
   * @return Name of the user currently associated with the ManagedConnectionImpl instance.
   *
   * @exception ResourceException Generic exception.
   */
  public String getUserName() throws ResourceException {
    // Delegates to the connection, so this throws if that connection holds no authentication
    // object.
    return m_managedConnection.getUser();
  }
}
