/*
 * Builds a Swing dialog for creating or editing a SQLServerSchedule, with a name field and an
 * Enabled checkbox above a MainSubPanel and the OK button relabelled Save. addSchedule and
 * editSchedule both go through addEdit. The controls are bound so that value changes are written
 * into the schedule through its setters. The schedule is returned only when the dialog's return
 * status is 1, and otherwise the result is null.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view.MainSubPanel;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.HintTextField;
import com.torvirix.filerunner.view.core.OKCancelPanel;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.IProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ScheduleEdit {
    public SQLServerSchedule addSchedule() {
        return addEdit(true, null);
    }

    public SQLServerSchedule editSchedule(SQLServerSchedule schedule) {
        return addEdit(false, schedule);
    }

    /**
     * In add mode the incoming sched is replaced by a fresh default schedule. In edit mode the
     * caller's own object is bound, not a copy.
     */
    private SQLServerSchedule addEdit(boolean addMode, SQLServerSchedule sched) {
        DialogView jd = new DialogView(null, true);
        jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jd.setTitle(addMode ? "Add schedule" : "Edit schedule");

        JPanel mainPanel = new JPanel(new BorderLayout());

        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        labelPanel.add(new JLabel("Name"));
        HintTextField labelName = new HintTextField("Schedule name, empty for default");
        labelName.setMinimumSize(new Dimension(300, 20));
        labelName.setPreferredSize(new Dimension(300, 20));
        labelPanel.add(labelName);

        JCheckBox enabledCheck = new JCheckBox("Enabled", true);
        labelPanel.add(enabledCheck);

        OKCancelPanel contentPanel = jd.setContent(mainPanel, true);
        contentPanel.getOkButton().setText("Save");
        contentPanel.getCancelButton().setText("Cancel");

        //Main comp
        MainSubPanel comp = new MainSubPanel(jd);
        if (addMode)
            sched = new SQLServerSchedule();

        // Each binding starts from the schedule's current value and pushes later changes back
        // through the matching setter.
        Binder.genericBind(labelName, (ap, prop)->ap.bind(labelName).to((IProperty) prop),sched!=null?sched.getScheduleName():"").addValueChangedListener(sched::setScheduleName, false);
        Binder.genericBind(enabledCheck, (ap, prop)->ap.bind(enabledCheck).to(prop),sched!=null?sched.isEnabled():true).addValueChangedListener(sched::setEnabled, false);

        // Hands the same schedule object to MainSubPanel, so its controls edit it as well.
        comp.bind(sched);

        mainPanel.add(labelPanel, BorderLayout.NORTH);
        mainPanel.add(comp, BorderLayout.CENTER);

        jd.setSize(new Dimension(400, 400));
        // pack resizes the dialog to its components' preferred sizes, replacing the size set just
        // before.
        jd.pack();
        jd.setVisible(true);
        // The return status is read only after setVisible returns.
        if (jd.getReturnStatus() == 1)
            return sched;
        else return null;
    }

    /**
     * Standalone launcher that opens an add dialog. A failure to set the system look and feel is
     * ignored, and the returned schedule is discarded.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch (Exception e)
        {

        }
        new ScheduleEdit().addSchedule();
    }
}
