/*
 * Five places a column can appear, ORDERBY through WHERE, with no data attached.
 */
package com.torvirix.filerunner.sql.edit;

public enum ColumnPlace
{

    ORDERBY, JOINED, NORMAL, SET_VALUE, WHERE;

}
