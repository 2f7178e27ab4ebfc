package com.drabenix.util.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates the names of one vocabulary table into their codes.
 */
public final class TranslationFactory
{
	/** The names of each table, by table number: 1 functions, 13 X-headers, 15 attributes. */
	private static final Map m_tables = new HashMap();

	static
	{
		m_tables.put(new Integer(1), new TranslationFactory(new String[] {
			"logon", "logoff", "query", "read", "insert", "update", "delete", "clear",
			"begin", "commit", "rollback", "verify", "verifyeid", "propertyrequest",
			"unlock", "sqlmetadata", "xa" }));
		m_tables.put(new Integer(13), new TranslationFactory(new String[] {
			"type", "description", "length", "wellformed", "valid", "nonxml", "created",
			"createdby", "updated", "updatedby", "llockby", "author", "tlockby", "level",
			"filename", "encoding" }));
		m_tables.put(new Integer(15), new TranslationFactory(new String[] {
			"id", "request-id", "function", "data", "trace-level", "user-name",
			"user-password", "language", "lock", "encoding", "trans", "valversion",
			"session-id", "query-options" }));
	}

	/** Each name's code. */
	private final Map m_codes = new HashMap();

	/**
	 * @param names The table's names; each one's code is its place, counted from 1.
	 */
	private TranslationFactory(String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			m_codes.put(names[i], new Integer(i + 1));
		}
	}

	/**
	 * @param table The table number.
	 * @return The translator of that table.
	 */
	public static TranslationFactory getTranslation(int table)
	{
		return (TranslationFactory) m_tables.get(new Integer(table));
	}

	/**
	 * @param name A name.
	 * @return Its code, or 0 for a name not in the table.
	 */
	public int translate(String name)
	{
		Integer code = (Integer) m_codes.get(name);
		return code == null ? 0 : code.intValue();
	}
}
