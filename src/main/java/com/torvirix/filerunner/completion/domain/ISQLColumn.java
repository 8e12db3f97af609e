/*
 * Describes a column or parameter of a database object, with usage tracking from IUsageObject and
 * loosely typed custom properties read through a generic lookup.
 */
package com.torvirix.filerunner.completion.domain;

public interface ISQLColumn extends IUsageObject {
    String getName();
    String getType();

    boolean isOutput();
    boolean isNullable();
    String getComputedDefinition();
    boolean isPersisted();
    boolean isAutoIncrement();
    String getDefault();

    default String getQuotedType() {
        return getType();
    }

    <T> T getCustomProperty(String property);

    /**
     * Falls back only when the lookup gives null, so a stored false or 0 is returned as is; the
     * cast to T is unchecked.
     */
    default <T> T getCustomProperty(String name, T defaultValue) {
        T v = getCustomProperty(name);
        if (v == null)
            return defaultValue;
        return v;
    }
}
