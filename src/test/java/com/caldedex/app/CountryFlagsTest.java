/*
 * Checks CountryFlags lookup: an exact upper-case code maps to a drawable, some known codes map to
 * 0, and lower-case or unknown codes give null.
 */
package com.caldedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caldedex.app.media.pro.R;

import org.junit.Test;

public class CountryFlagsTest {

	@Test
	public void mapsUpperCaseCodesToFlags() {
		assertEquals(R.drawable.ic_flag_of_ghana_svg, (int) CountryFlags.getFlagResource("GH"));
		assertEquals(0, (int) CountryFlags.getFlagResource("AQ"));
		assertEquals(0, (int) CountryFlags.getFlagResource("TW"));
		assertNull(CountryFlags.getFlagResource("gh"));
		assertNull(CountryFlags.getFlagResource("ZZ"));
	}
}
