/*
 * Checks XmlStringParser on shared-preferences XML, and TimeUtils date and duration formatting.
 */
package com.caldedex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.caldedex.app.HostTest;

import org.junit.Test;

public class ParsingUtilsTest extends HostTest {

	@Test
	public void parsesSharedPreferencesXml() throws Exception {
		// This gives four entries. The empty string element gives "" rather than null, and an int
		// with a separate closing tag parses like a self-closing one.
		List<XmlStringParser.ResourceEntry> entries = new XmlStringParser("<map>\n <string name=\"DEVICE_ID\">1001</string>\n <string name=\"B\"></string>"
				+ "<int name=\"WAITING_TIME\" value=\"5\" /><boolean name=\"ON\" value=\"true\" /></map>").parseEntries();

		assertEquals(4, entries.size());
		assertTrue(new XmlStringParser("<map></map>").parseEntries().isEmpty());
		assertEquals(7, new XmlStringParser("<map><int name=\"A\" value=\"7\"></int></map>").parseEntries().get(0).getIntValue());

		assertEquals("DEVICE_ID", entries.get(0).getName());
		assertEquals(XmlStringParser.ValueType.String, entries.get(0).getType());
		assertEquals("1001", entries.get(0).getValue());
		assertEquals("", entries.get(1).getValue());
		assertEquals("WAITING_TIME", entries.get(2).getName());
		assertEquals(5, entries.get(2).getIntValue());
		assertEquals(XmlStringParser.ValueType.Boolean, entries.get(3).getType());
	}

	@Test
	public void formatsDatesAndDurations() {
		assertEquals("not a date", TimeUtils.reformatDate("not a date"));
		assertTrue(TimeUtils.reformatDate("2025-01-31 11:59:59").contains("31 Jan 2025 11:59"));
		// 3723000 ms is 1 h 2 min 3 s, giving "1:02:03", and 65000 ms gives " 1:05" with a leading
		// space. Two days plus 5 ms gives 2, with the remainder dropped.
		assertEquals("1:02:03", TimeUtils.formatDuration(3723000));
		assertEquals(" 1:05", TimeUtils.formatDuration(65000));
		assertEquals(2, TimeUtils.millisToDays(2 * 86400000L + 5));
	}
}
