package com.drabenix.util.xml;

import com.drabenix.util.UnsyncStringBuffer;

/**
 * XML helpers.
 */
public final class XMLConstants
{
	/** The text that ends a CDATA section. */
	private static final String CDATA_END = "]]>";

	/**
	 * Appends text as a CDATA section. A "]]>" in the text ends one section
	 * and starts the next, so any text comes back unchanged to an XML parser.
	 * @param buffer The buffer to append to.
	 * @param text The text; null is taken as empty.
	 */
	public static void encodeCDATASection(UnsyncStringBuffer buffer, String text)
	{
		buffer.append("<![CDATA[");
		if (text != null)
		{
			int start = 0;
			int end;
			while ((end = text.indexOf(CDATA_END, start)) >= 0)
			{
				buffer.append(text.substring(start, end + 2));
				buffer.append(CDATA_END + "<![CDATA[");
				start = end + 2;
			}
			buffer.append(text.substring(start));
		}
		buffer.append(CDATA_END);
	}
}
