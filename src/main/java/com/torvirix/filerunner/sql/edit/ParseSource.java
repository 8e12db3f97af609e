/*
 * Tags where a ParseError came from; ParseError defaults to FILE when no source is given.
 */
package com.torvirix.filerunner.sql.edit;

public enum ParseSource
{
    FILE, CONTEXT
}
