/*
 * Toolbar holding two icon buttons, one for each report command. Each is built by
 * SwingComponents.createSizedButton from the command's name, a 24-pixel icon and a 26x26 size, and
 * is handed the listener given to the constructor. QaQcPanel passes itself, so its actionPerformed
 * matches these command names.
 */
package com.solleren.clusterfinder.gui.cf.panel;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class ReportButtonsPanel extends ProjectToolBar {
    private static final long serialVersionUID = -435115324733383205L;

    private static final Icon RUN_IS_ICON = SwingComponents.loadSizedIcon("runISReport", 24);
    private static final Icon RUN_TQ_ICON = SwingComponents.loadSizedIcon("runTQReport", 24);

    /**
     * Two pixels larger than the 24-pixel icons the buttons hold.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(26, 26);

    private JButton runISReportButton;
    private JButton runTQReportButton;

    public ReportButtonsPanel(ActionListener actionListener) {
        super(actionListener);
        
        runISReportButton = SwingComponents.createSizedButton(this, null, RUN_IS_ICON,
                actionListener, ClusterFinderCommand.GENERATE_LTRS_IS_REPORT_COMMAND.getName(),
                ClusterFinderCommand.GENERATE_LTRS_IS_REPORT_COMMAND.getName(), BUTTON_SIZE);
        
        runTQReportButton = SwingComponents.createSizedButton(this, null, RUN_TQ_ICON,
                actionListener, ClusterFinderCommand.GENERATE_TQ_REPORT_COMMAND.getName(),
                ClusterFinderCommand.GENERATE_TQ_REPORT_COMMAND.getName(), BUTTON_SIZE);
    }

    /**
     * Nothing changes on refresh: the two buttons stay the same for every project and assay.
     */
    @Override
    public void refresh(ClusterFinderProject currentProject, AssayMethod assay) {

    }

}
