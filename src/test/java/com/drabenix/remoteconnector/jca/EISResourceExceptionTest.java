/*
 * Checks how EISResourceException builds its message and keeps causes. A reason with an error code
 * and a wrapped exception each give a message that ends in their text after a bracketed prefix.
 * setLinkedException replaces the linked exception but leaves the cause already set, whether the
 * constructor or an earlier link set it.
 */
package com.drabenix.remoteconnector.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class EISResourceExceptionTest
{
	@Test
	public void aReasonOrAPlainCauseGivesItsMessageBehindTheDomain()
	{
		EISResourceException reason = new EISResourceException("no pool", "E1");
		assertTrue(reason.getMessage(), reason.getMessage().endsWith(" ]: no pool, error code: E1"));
		// getMessage with a locale name must give the same text as getMessage without one.
		assertEquals(reason.getMessage(), reason.getMessage("en"));

		EISResourceException plain = new EISResourceException(new IOException("disk full"));
		assertTrue(plain.getMessage(), plain.getMessage().startsWith("[ ") && plain.getMessage().endsWith(" ]: disk full"));
	}

	@Test
	public void aLinkedExceptionIsKeptBesideACauseAlreadySet()
	{
		IOException cause = new IOException("disk full");
		IOException linked = new IOException("linked");
		EISResourceException wrapped = new EISResourceException(cause);
		wrapped.setLinkedException(linked);
		assertSame(linked, wrapped.getLinkedException());
		assertSame(cause, wrapped.getCause());

		EISResourceException reason = new EISResourceException("no pool");
		reason.setLinkedException(cause);
		reason.setLinkedException(linked);
		assertSame(linked, reason.getLinkedException());
		assertSame(cause, reason.getCause());
	}
}
