/*
 * Renders a job cell from the IJob at that row of the JobViewModel rather than from the cell
 * value. It shows the job's label and icon, or a schedule icon chosen by the job's enabled state.
 * When the job has a colour, an HTML colour blob is placed before the label.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.ColorUtils;
import com.torvirix.filerunner.view.IconCache;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.VTableCellRenderer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

public class JobServerRenderer extends VTableCellRenderer
{
    private JobViewModel model;
    private ImageIcon defaultImage;
    private ImageIcon defaultDisabledImage;

    public JobServerRenderer(JobViewModel model)
    {
        super();
        this.model = model;
        this.defaultImage = IconUtils.getSmallIcon("schedule.png");
        this.defaultDisabledImage = IconUtils.getSmallIcon("schedule_disabled.png");
        // HTML stays enabled so the colour prefix built below is rendered.
        putClientProperty("html.disable", Boolean.FALSE);
    }

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        IJob job = null;
        try
        {
            // The row is converted to a model index because the table may be sorted. Any failure
            // in the lookup leaves job null, and the cell keeps its base rendering.
            job = (IJob)model.getValueAt(table.convertRowIndexToModel(row));
        }
        catch (Exception e)
        {

        }

        if (job != null)
        {
            setText(job.getLabel());

            if (StringUtils.isNotEmpty(job.getIcon()))
            {
                setIcon(IconCache.getCachedSmallIcon(job.getIcon()));
            }
            else
            {
                setIcon(job.isEnabled() ? defaultImage : defaultDisabledImage);
            }

            if (job.getColor() != null)
            {
                // For example, a coloured job labelled "Nightly" becomes "<html>" followed by the
                // colour blob and then "Nightly".
                setText(new StringBuilder("<html>")
                        .append(ColorUtils.getColorBlobFromColor(job.getColor()))
                        .append(getText())
                        .toString());
            }
        }

        return this;
    }
}
