/*
 * Callback for a JDBC result set and its number; implementations write consume0, while callers
 * invoke consume.
 */
package com.torvirix.filerunner.sql;

import com.siggemannen.functional.throwing.Throwing;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResulsetConsumer {
    default void consume(ResultSet resultset, int resultSetNumber) {
        try {
            consume0(resultset, resultSetNumber);
        } catch (Throwable ex) {
            // Any failure is handed to Throwing.sneakyThrow instead of being declared.
            Throwing.sneakyThrow(ex);
        }
    }

    void consume0(ResultSet resultset, int resultSetNumber) throws Throwable;
}
