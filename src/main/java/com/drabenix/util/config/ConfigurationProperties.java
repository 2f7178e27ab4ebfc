package com.drabenix.util.config;

import java.util.Properties;

/**
 * The settings of one configured instance: its instance id (such as
 * "Primary") and its composite id, the name it is bound under.
 */
public class ConfigurationProperties extends Properties
{
	/** The instance id. */
	private final String m_instanceId;

	/** The composite id. */
	private final String m_compositeId;

	/**
	 * @param parentId The name of the settings this instance belongs to, such as "ConnectionManager.Server".
	 * @param instanceId The instance id; the composite id is the parent id, a dot and this.
	 */
	public ConfigurationProperties(String parentId, String instanceId)
	{
		m_instanceId = instanceId;
		m_compositeId = parentId + '.' + instanceId;
	}

	/** @return The instance id. */
	public String getInstanceId()
	{
		return m_instanceId;
	}

	/** @return The name this instance is bound under. */
	public String getCompositeId()
	{
		return m_compositeId;
	}
}
