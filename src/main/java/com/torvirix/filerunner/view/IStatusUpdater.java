/*
 * Status message sink keyed by source tag, where the two-argument addMessage delegates with type
 * 0.
 */
package com.torvirix.filerunner.view;

public interface IStatusUpdater {
    default String addMessage(String message, String sourceTag) {
        return addMessage(message, sourceTag, 0);
    }
    String addMessage(String message, String sourceTag, int type);
    void removeMessage(String sourceTag);

    void removeMessageById(String id);
}
