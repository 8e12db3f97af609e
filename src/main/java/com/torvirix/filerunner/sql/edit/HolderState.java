/*
 * Six holder states, BEFORE through OUTOFAPPLY, with no data or behaviour attached.
 */
package com.torvirix.filerunner.sql.edit;

public enum HolderState
{

    BEFORE, WITHIN, BEFORE_UNKNOWN, AFTER, UNKNOWN, OUTOFAPPLY;

}
