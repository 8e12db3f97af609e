/*
 * Decides whether a project tree item is kept; true keeps it.
 */
package com.torvirix.filerunner.view.project;

public interface IProjectFilter {
    boolean filter(ProjectTreeHandler.Item item);
}
