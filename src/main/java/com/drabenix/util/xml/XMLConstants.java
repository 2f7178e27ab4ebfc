package com.drabenix.util.xml;

import com.drabenix.util.UnsyncStringBuffer;

/**
 * XML helpers.
 */
public final class XMLConstants
{
	/**
	 * Appends text with '&amp;', '&lt;' and '&gt;' as entities, so that it can
	 * stand in an element's content or in a CDATA section ("]]&gt;" cannot end it).
	 * @param buffer The buffer to append to.
	 * @param text The text; null is taken as empty.
	 */
	public static void encodeCDATASection(UnsyncStringBuffer buffer, String text)
	{
		if (text != null)
		{
			buffer.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
	}
}
