/*
 * Checks how the connector's resource exception reports what it wraps. When it wraps an error of
 * the server's own kind, the code, arguments and formatted message are taken from the innermost
 * cause. A plain exception or a plain message instead gives bracket-prefixed text and the generic
 * "TLException" code.
 */
package com.drabenix.connector.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabenix.error.TLIOException;
import com.drabenix.error.pool.PoolRetrieveException;

import org.junit.Test;

public class EISResourceExceptionTest
{
	@Test
	public void givesTheWrappedExceptionsCodeAndMessage()
	{
		// The argument "pool-7" fills the pool's name into the message. getTLException returns
		// this inner cause, not the TLIOException around it.
		PoolRetrieveException cause = new PoolRetrieveException(new IllegalStateException("taken"));
		cause.setArguments("pool-7");
		EISResourceException e = new EISResourceException(new TLIOException(cause));

		assertSame(cause, e.getTLException());
		assertEquals("PoolRetrieveException", e.getCode());
		assertEquals("The pool pool-7 could be neither created nor retrieved: taken", e.getMessage());
		assertEquals("pool-7", e.getArguments()[0]);
	}

	@Test
	public void keepsThePrefixedTextOfAPlainCauseOrMessageAndDelegatesForIt()
	{
		// A plain cause gives text that opens with "[ " and ends with " ]: " and the cause's
		// message.
		String wrapped = new EISResourceException(new IllegalStateException("taken")).getMessage();
		assertTrue(wrapped, wrapped.startsWith("[ ") && wrapped.endsWith(" ]: taken"));

		// The message-and-code constructor appends ", error code: E1" to the text, yet getCode
		// still reports "TLException".
		EISResourceException e = new EISResourceException("refused", "E1");
		assertTrue(e.getMessage(), e.getMessage().endsWith(" ]: refused, error code: E1"));
		assertEquals("TLException", e.getCode());
		e.makeUserFacing();
		assertTrue(e.isUserFacing());
		assertEquals("TLException", new EISResourceException("refused").getCode());
	}
}
