/*
 * Lets a lambda that throws checked exceptions serve as a result set callback: consume calls
 * consume0 and passes any Throwable to Throwing.sneakyThrow.
 */
package com.torvirix.filerunner.sql;

import com.siggemannen.functional.throwing.Throwing;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultsetConsumer {
	public default void consume(ResultSet rs, int resultSetNumber) {
		try {
			consume0(rs, resultSetNumber);
		} catch (Throwable ex) {
			Throwing.sneakyThrow(ex);
		}
	}
	public void consume0(ResultSet rs, int resultSetNumber) throws Throwable;
}
