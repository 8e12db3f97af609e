/*
 * Lists the kinds of FROM item that Source records, each with a readable label from getType. EMPTY
 * marks a Source built without any parse tree.
 */
package com.torvirix.filerunner.sql.transform.select.source;

public enum SourceType {
    TABLE("table"), ROWSET("rowset"), DERIVED("derived table"),
    CHANGE_TABLE("change table"), FUNCTION("function"),
    VARIABLE("table variable"), VARIABLE_METHOD("variable method"),
    OPEN_XML("OPENXML"), OPEN_JSON("OPENJSON"), FUNCTION_OLD("Old-style function"),
    XML_NODES("XML nodes"), PIVOT("pivot"), UNPIVOT("unpivot"),
    OPENQUERY("openquery"),
    EMPTY("empty");

    private final String type;

    SourceType(String type) {

        this.type = type;
    }

    public String getType() {
        return type;
    }
}
