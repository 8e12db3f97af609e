/*
 * Lists the job outcomes, each with a display label and an icon file name that renderers pass to
 * IconCache. PART_SUCCESS and NEVER_STARTED have a null icon, so callers check for null before
 * loading one.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;

public enum JobResultType implements ILabel, IIcon
{
    RUNNING("Running", "play.png"),
    FAILURE("Failure", "cancel.png"),
    SUCCESS("Success", "checked.png"),
    CANCELLED("Cancelled", "stopped.png"),
    /**
     * Uses the same icon as CANCELLED, so only the label tells the two apart.
     */
    FAILED_TO_START("Failed to start", "stopped.png"),
    PART_SUCCESS("Partial success", null),
    UNKNOWN("Unknown", "question_disabled.png"),
    NEVER_STARTED("Never started", null);

    private String label;
    private String icon;

    private JobResultType(String label, String icon)
    {
        this.label = label;
        this.icon = icon;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public String getIcon()
    {
        return icon;
    }
}
