/*
 * Checks the regex FilterHelper.getRegexFromString2 builds from a filter: the filter's characters,
 * with whitespace dropped, must appear in order anywhere in the value, ignoring case, and regex
 * characters count as plain characters. The helper uses String.matches, which must match the whole
 * value, so the pattern has to allow any text before, between and after the characters, line
 * breaks included.
 */
package com.torvirix.filerunner.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FilterHelperTest {

	private static boolean matches(String filter, String value) {
		return value.matches(FilterHelper.getRegexFromString2(filter));
	}

	@Test
	void filterCharactersMustAppearInOrderIgnoringCase() {
		assertTrue(matches("cusord", "CustomerOrders"));
		assertTrue(matches("CUSORD", "dbo.customer_orders"));
		assertTrue(matches("CustomerOrders", "CustomerOrders"));
		// Order matters: after "ord" in Orders only "ers" remains, with no c.
		assertFalse(matches("ordcus", "CustomerOrders"));
		assertFalse(matches("cusordx", "CustomerOrders"));
		// Every filter character needs its own match, so the extra "rs" beyond Customer fails.
		assertFalse(matches("customers", "Customer"));
		// Case is ignored for the non-ASCII letters too.
		assertTrue(matches("åäö", "ÅÄÖ_tabell"));
	}

	@Test
	void whitespaceInTheFilterIsIgnored() {
		assertTrue(matches("cus ord", "CustomerOrders"));
		assertTrue(matches("  cus\tord ", "CustomerOrders"));
	}

	@Test
	void regexCharactersInTheFilterAreLiteral() {
		assertTrue(matches("dbo.t", "dbo.table"));
		assertFalse(matches("dbo.t", "dboXtable"));
		assertTrue(matches("[id]", "[order_id]"));
		assertFalse(matches("a*", "bbb"));
		// As Java source "c:\\temp\\q" is c:\temp\q, so the backslashes are matched literally.
		assertTrue(matches("c:\\temp\\q", "C:\\Temp\\query.sql"));
		assertTrue(matches("$(x)|^", "$(xy)|^"));
	}

	@Test
	void emptyFilterMatchesEverything() {
		assertTrue(matches("", ""));
		assertTrue(matches("", "anything"));
		assertTrue(matches(" ", "anything"));
	}

	@Test
	void valuesSpanningLinesMatch() {
		// The gap between SELECT and FROM includes \r\n, so the pattern's gaps must span line
		// terminators.
		assertTrue(matches("selfrom", "SELECT *\r\nFROM t"));
		assertTrue(matches("", "line1\nline2"));
	}

	@Test
	void searchWithFindLocatesTheMatch() {
		// With find the characters only need to appear somewhere in the input.
		Pattern pattern = Pattern.compile(FilterHelper.getRegexFromString2("amt"));
		assertTrue(pattern.matcher("total_amount").find());
		assertFalse(pattern.matcher("total").find());
	}
}
