/*
 * Describes one index of a SQLObject: its name, owner, its primary, unique and clustered flags,
 * key and included columns kept in insertion order, and an optional property map. Lombok generates
 * a constructor taking the five final fields without initializers, plus public getters; setters
 * appear only for the non-final customProperties.
 */
package com.torvirix.filerunner.completion.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC)
public class SQLIndex {
    private final String name;
    private final SQLObject parent;
    private final boolean isPrimary;
    private final boolean isUnique;
    private final boolean isClustered;
    private Map<String, Object> customProperties = null;
    /**
     * Both lists are created empty per instance and only grow. The getters return the live lists,
     * so callers' changes show here.
     */
    private final List<SQLSubObject> columns = new ArrayList<>();
    private final List<SQLSubObject> includeColumns = new ArrayList<>();

    public void addColumn(SQLSubObject column) {
        columns.add(column);
    }

    public void addIncluded(SQLSubObject column) {
        includeColumns.add(column);
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    public List<SQLSubObject> getColumns() {
        return columns;
    }

    public List<SQLSubObject> getIncludeColumns() {
        return includeColumns;
    }

    @Override
    public String toString() {
        return "Index[" + name + ", parent=" + parent + "is primary=" + isPrimary + ", unique:" + isUnique + ", clustered=" +
                isClustered + ", custom=" + customProperties + ", cols=" + columns + includeColumns;
    }
}
