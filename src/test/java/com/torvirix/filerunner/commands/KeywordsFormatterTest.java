/*
 * Checks that KeywordsFormatter upper-cases SQL keywords in code but leaves comments, string
 * literals and bracketed names alone, and puts a tab after clause keywords such as SELECT, FROM,
 * WHERE and SET.
 */
package com.torvirix.filerunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeywordsFormatterTest {

	@Test
	void keywordsAreUpperCasedAndTabKeywordsFollowedByATab() {
		String script = "select a,   b -- select from\nfrom dbo.t\nwhere s = 'where' and x in (select y from u)\n"
				+ "update t set   c = 1 where [from] = @v";
		// Spaces after a tab keyword fold into the tab ("set   c" becomes "SET\tc"), while the
		// spaces after the comma in "a,   b" stay.
		String expected = "SELECT\ta,   b -- select from\nFROM\tdbo.t\nWHERE\ts = 'where' AND x IN (SELECT\ty FROM\tu)\n"
				+ "UPDATE\tt SET\tc = 1 WHERE\t[from] = @v";
		assertEquals(expected, new KeywordsFormatter("Format").transform(script, 4));
	}
}
