package com.torvirix.filerunner.view;

import com.torvirix.filerunner.view.tabs.TabContent;

/**
 * Copy of a tab's content, id and state for the tab list, flagged while the tab's query runs.
 * Equal to the tab it was copied from, since equality goes by id.
 */
public class RunningTabContent extends TabContent {

    private boolean running;

    public RunningTabContent(final TabContent copyFrom) {
        super(copyFrom.getTitle(), copyFrom.getFileName(), copyFrom.getContent(), copyFrom.getEncoding(), copyFrom.getContentType());
        assignId(copyFrom.getId());
        copyFrom.copyStateTo(this);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }
}
