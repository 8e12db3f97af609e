/*
 * A string-valued lookup editor for picking a database user. It passes the consumer, frame, header
 * text and lookup callback unchanged to ALookupEditor with the flag true, and resolveDescription
 * returns null for every value.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.editors.ALookupEditor;
import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.util.List;

import javax.swing.JFrame;

public class DatabaseUserLookupEditor extends ALookupEditor<String>
{
    public DatabaseUserLookupEditor(ThrowingConsumer<String> consumerObject, JFrame mainFrame, String headerText, CallbackLookup<List<String>> callback)
    {
        super(consumerObject, mainFrame, headerText, callback, true);
    }

    @Override
    protected String resolveDescription(String value)
    {
        return null;
    }
}
