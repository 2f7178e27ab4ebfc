/*
 * Serializes a WorkUnit to bytes with SerializationHelper and reads it back. It checks that the id
 * and the plain map entries, including the nested options map and the Integer flags, come back
 * equal, while the input stream under "data" is left out.
 */
package com.drabenix.util.workunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drabenix.util.io.SerializationHelper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WorkUnitTest
{
	@Test
	public void workUnitSurvivesSerializationWithoutItsDataStream() throws Exception
	{
		Map options = new HashMap();
		options.put("no-result", "true");
		Map data = new HashMap();
		data.put("function", "query");
		data.put("statement", "for $a in /b return $a");
		data.put("query-options", options);
		data.put("flags", new Integer(-1));
		// An InputStream entry, which the test expects to be absent from the copy.
		data.put("data", new ByteArrayInputStream(new byte[] { 1, 2 }));

		WorkUnit workUnit = WorkUnitFactory.create("host:3408@1.1", data);
		WorkUnit copy = (WorkUnit) SerializationHelper.deserializeFromByteArray(
				SerializationHelper.serializeToByteArray(workUnit));

		assertEquals("host:3408@1.1", copy.getId());
		assertEquals("query", copy.getData().get("function"));
		assertEquals("for $a in /b return $a", copy.getData().get("statement"));
		assertEquals(options, copy.getData().get("query-options"));
		assertEquals(new Integer(-1), copy.getData().get("flags"));
		assertFalse(copy.getData().containsKey("data"));
	}
}
