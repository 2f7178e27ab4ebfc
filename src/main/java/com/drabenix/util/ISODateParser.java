package com.drabenix.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Gives the ISO 8601 text of a point in time.
 */
public final class ISODateParser
{
	/** The one instance. */
	private static final ISODateParser m_instance = new ISODateParser();

	/** The ISO 8601 format, with milliseconds and the zone offset. */
	private final SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	/** @return The one instance. */
	public static ISODateParser getInstance()
	{
		return m_instance;
	}

	/**
	 * @param calendar The point in time, in its own zone.
	 * @return Its ISO 8601 text, such as 2026-01-31T23:59:59.000+01:00.
	 */
	public synchronized String parse(Calendar calendar)
	{
		m_format.setTimeZone(calendar.getTimeZone());
		return m_format.format(calendar.getTime());
	}
}
