/*
 * Converts a result table into an output of type E.
 */
package com.torvirix.filerunner.view.results;

public interface IResultSetConverter<E> {
    E convert (IResultSetTable table);
}
