package com.drabenix.connector.jca.spi;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.error.pool.ExpireContentException;
import com.drabenix.error.pool.ResetContentException;
import com.drabenix.util.npool.BaseObjectPool;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Handles a pool of managed connections to the EIS.
 */
public class ManagedConnectionPool extends BaseObjectPool
{
  /** Managed connection factory from which connections are created. */
  private ManagedConnectionFactory m_factory;

  /** Boolean to trigger debug messages. */
  private static final boolean DEBUG = false;

  /** Name of this class. */
  private static final String CLASS_NAME = ManagedConnectionPool.class.getName();

  /**
   * Sets the ManagedConnectionFactory.
   *
   * @param factory ManagedConnectionFactory used to create connections.
   */
  public void setFactory(ManagedConnectionFactory factory) {
    // Must be set before the first createContent, or creation fails with NullPointerException.
    m_factory = factory;
  }

  /**
   * Creates a new ManagedConnection.
   *
   * @return Object representing the newly created ManagedConnection.
   *
   * @exception PoolException Exception thrown when a new ManagedConnection cannot be created.
   */
  protected Object createContent() throws PoolException
  {
    try {
      // Subject and request info are both null, so every pooled connection starts with empty
      // credentials and never contacts the server to authenticate.
      return m_factory.createManagedConnection(null, null);
    } catch (final ResourceException resourceException) {
      throw new CreateContentException(resourceException);
    }
  }

  /**
   * Validates an object obtained from the pool.
   *
   * @param content ManagedConnection instance.
   *
   * @return True if the ManagedConnection is still valid.
   */
  protected boolean validateContent(Object content) {
    // Only the destroy flag is checked; the server link is not probed.
    return !((ManagedConnectionImpl)content).isDestroyed();
  }

  /**
   * Resets this ManagedConnection and makes it available for reuse by another client.
   *
   * @param content ManagedConnection instance.
   */
  protected void resetContent(Object content) throws PoolException
  {
    // Every handle still attached is invalidated before the connection is reused.
    try {
      ((ManagedConnectionImpl)content).cleanup();
    } catch (final ResourceException re) {
      throw new ResetContentException(re);
    }
  }

  /**
   * Marks the object for destruction.
   *
   * @param content ManagedConnection instance.
   */
  protected void expireContent(Object content ) throws PoolException
  {
    // Destroys the connection and closes its facade. Expiring an already destroyed connection
    // fails in cleanup and becomes ExpireContentException.
    try {
      ((ManagedConnectionImpl)content).destroy();
    } catch (final ResourceException re) {
      throw new ExpireContentException(re);
    }
  }

  /**
   * Logging hook; does nothing.
   *
   * @param method Name of the method in which the log statement was invoked.
   * @param message Message to log.
   */
  private void log(String method, String message) {}
}
