/*
 * An interface that declares no members, used only as a type.
 */
package com.torvirix.filerunner.view.results;

public interface IResultSet {
}
