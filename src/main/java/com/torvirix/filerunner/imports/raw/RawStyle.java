/*
 * Selects whether files are imported as bytes or as decoded text.
 */
package com.torvirix.filerunner.imports.raw;

public enum RawStyle {
    BINARY_FILE,
    STRING_FILE
}
