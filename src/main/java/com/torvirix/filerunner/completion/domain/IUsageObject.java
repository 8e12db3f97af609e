/*
 * Object that can carry a SQLObjectUsage record; the usage id and object type are null unless an
 * implementation overrides them.
 */
package com.torvirix.filerunner.completion.domain;

import java.util.Optional;

public interface IUsageObject {

    Optional<SQLObjectUsage> getUsage();

    void setUsage(SQLObjectUsage usage);

    default String getUsageId() {
        return null;
    }

    default SubObjectType getObjectType() {
        return null;
    }
}
