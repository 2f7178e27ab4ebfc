/*
 * Checks that ConnectorConstants keeps its functions, attributes and X headers apart. Each name
 * passes the test for its own set, while an unknown function and a name from another set fail.
 */
package com.drabenix.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectorConstantsTest
{
	@Test
	public void vocabularyKnowsItsOwnNamesOnly()
	{
		assertTrue(ConnectorConstants.isValidFunction(ConnectorConstants.FUNCTION_QUERY));
		assertFalse(ConnectorConstants.isValidFunction("drop"));
		assertTrue(ConnectorConstants.isValidAttribute(ConnectorConstants.ATTRIBUTE_SESSION));
		// An X header is no attribute, and the reverse holds below.
		assertFalse(ConnectorConstants.isValidAttribute(ConnectorConstants.XHEADER_AUTHOR));
		assertTrue(ConnectorConstants.isXHeader(ConnectorConstants.XHEADER_AUTHOR));
		assertFalse(ConnectorConstants.isXHeader(ConnectorConstants.ATTRIBUTE_SESSION));
	}
}
