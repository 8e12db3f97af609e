/*
 * Completion for a database object or one of its columns. With a column, the replacement text is
 * the column's quoted name. Otherwise it is the object's plain name, prefixed with the schema when
 * appendSchema is set. A "doc" custom property supplies a description that is shown as HTML above
 * the summary.
 */
package com.torvirix.filerunner.completion.domain;

import javax.swing.Icon;

import org.fife.ui.autocomplete.CompletionProvider;

public class SQLCompletion extends BasicSQLCompletion implements ISQLCompletion {

    protected final SQLObject object;
    protected final boolean appendSchema;
    protected final ISQLColumn subobject;
    private String longDesc;

    public SQLCompletion(CompletionProvider provider, SQLObject object, Icon icon, int relevance, boolean appendSchema) {
        this(provider, object, null, icon, relevance, appendSchema);
    }

    public SQLCompletion(CompletionProvider provider, SQLObject object, ISQLColumn subobject, Icon icon, int relevance, boolean appendSchema) {
        this(provider, object, subobject, icon, relevance, appendSchema, null);
    }

    public SQLCompletion(CompletionProvider provider, SQLObject object, ISQLColumn subobject, Icon icon, int relevance, boolean appendSchema, String shortDesc) {
        // Only a column name is quoted; a bare object name goes in unquoted. When a column is
        // given, the caller's object must have a context, since the stored copy has none.
        super(provider, subobject != null ? object.getContext().getQuotedIdentifier(subobject.getName()) : object.getName());
        // Copy without context; later reads of getObject().getContext() return null.
        this.object = new SQLObject(object);
        this.subobject = subobject;
        this.appendSchema = appendSchema;
        setIcon(icon);
        setRelevance(relevance);
        setShortDescription(shortDesc);

        if (object.getCustomProperties() != null) {
            // A missing "doc" key leaves longDesc null. A value of another type makes this cast
            // throw ClassCastException.
            FunctionDocX doc = (FunctionDocX) object.getCustomProperties().get("doc");
            if (doc != null)
                longDesc = doc.getDescription();
        }
    }

    @Override
    public SQLObject getObject() {
        return object;
    }

    @Override
    public boolean appendSchema() {
        return appendSchema;
    }

    @Override
    public String getSummary() {
        String summary = super.getSummary();
        // Newlines become <br>. For example, the description "A\nB" with summary "S" gives
        // "A<br>B<br><br>S", and a null summary adds nothing.
        return (longDesc != null ? longDesc.replace("\n", "<br>") + "<br><br>" : "") + ((summary != null ? summary : ""));
    }

    @Override
    public String getReplacementText() {
        String s = super.getReplacementText();
        // E.g. "dbo" and "Orders" give "dbo.Orders"; an empty schema leaves the name alone.
        if (appendSchema && object.getSchemaName() != null && !object.getSchemaName().isEmpty())
            return object.getSchemaName() + "." + s;
        return s;
    }

    @Override
    public ISQLColumn getSubObject() {
        return subobject;
    }
}
