/*
 * Dockable panel showing a toolbar of report buttons above three child panels, with its dock
 * layout stored in a layout file in the project folder. The constructor creates and deploys the
 * children, then setTemplateFile restores that layout or writes it the first time. Toolbar clicks
 * reach actionPerformed, which switches the report workspace to the requested view and focuses it,
 * but only once setProject has supplied both a project and an assay.
 */
package com.solleren.clusterfinder.gui.cf.panel;

import bibliothek.gui.dock.common.intern.CDockable;

import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.lims.LimsPanel;
import com.solleren.clusterfinder.gui.cf.panels.TruQuantWorkspacePanel;
import com.solleren.clusterfinder.gui.cf.lims.qc.QcTimelinePanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;

public class QaQcPanel extends DockablePanel {

    private static final Icon ICON = SwingComponents.loadSizedIcon("qaqc", 16);
    
    /**
     * There is one of these per project folder. setTemplateFile tests this file for existence and
     * getProjectFile returns it.
     */
    private final File layoutFile;

    private ReportButtonsPanel buttonPanel;

    private LimsPanel standardsPanel;

    private TruQuantWorkspacePanel reportPanel;
    private QcTimelinePanel tqPanel;

    public QaQcPanel(Path project) {
        super(CFPanels.QA_QC.name(), CFPanels.QA_QC.getName(), ICON);
        layoutFile = project.resolve("IROAQAQCPanel.layout").toFile();

        // This panel is handed to the toolbar as its ActionListener, so the button commands arrive
        // in actionPerformed below.
        buttonPanel = new ReportButtonsPanel(this);
        add(buttonPanel, BorderLayout.NORTH);
        
        standardsPanel = new LimsPanel(project);
        reportPanel = new TruQuantWorkspacePanel(project);
        tqPanel = new QcTimelinePanel(project);
        
        grid.add(0, 0, 25, 100, tqPanel, reportPanel, standardsPanel);
        control.getContentArea().deploy(grid);

        add(control.getContentArea(), BorderLayout.CENTER);
        
        // Runs after deploy, so the loop inside setTemplateFile sees the child dockables just
        // added.
        setTemplateFile(layoutFile);

        createDockActions();
        populatePanelsMenu();
    }

    @Override
    public void createDockActions() {
        super.createDockActions();
    }

    @Override
    public void statusChanged(TaskStatusEvent status) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // setProject stores both fields, and while either is null, button clicks do nothing.
        if (this.currentProject == null || this.activeAssay == null) {
            return;
        }
		String actionCommand = e.getActionCommand();
		
		// These command names are the ones ReportButtonsPanel gives its two buttons.
		if (actionCommand.equals(ClusterFinderCommand.GENERATE_LTRS_IS_REPORT_COMMAND.getName())) {
			runIsReport();
		}

		if (actionCommand.equals(ClusterFinderCommand.GENERATE_TQ_REPORT_COMMAND.getName())) {
			runTqReport();
		}
    }

    @Override
    public void itemStateChanged(ItemEvent e) {}

    @Override
    public void valueChanged(ListSelectionEvent e) {}

    private void runIsReport() {
        reportPanel.showLtrsResults();

        // After the view switches, the workspace's dockable gets focus so the chosen report is
        // what the user sees.
        control.getController().setFocusedDockable(reportPanel.intern(), true);
    }

	private void runTqReport() {
        reportPanel.showQuantitation();

        control.getController().setFocusedDockable(reportPanel.intern(), true);
	}

    @Override
    public void setTemplateFile(File layoutFile) {
        // An existing saved layout is restored; otherwise the current layout is written so a later
        // start finds one. Errors are only printed and leave the on-screen layout as it is.
        if (this.layoutFile.exists()) {
            try {
                control.readXML(layoutFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                control.writeXML(layoutFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Each child that is a ProjectFileHandler gets setTemplateFile with its own
        // getProjectFile(), so the children handle their own files alongside this layout.
        for (int index = 0; index < control.getCDockableCount(); index++) {
            CDockable dockable = control.getCDockable(index);
            if (dockable instanceof ProjectFileHandler) {
                ProjectFileHandler fileHandler = (ProjectFileHandler) dockable;
                fileHandler.setTemplateFile(fileHandler.getProjectFile());
            }
        }
    }

    @Override
    public void setProjectFile(File layoutFile) {
        try {
            // Saves the layout to the given file, which may differ from layoutFile, then asks each
            // ProjectFileHandler child to save to its own project file.
            control.writeXML(layoutFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int index = 0; index < control.getCDockableCount(); index++) {
            CDockable dockable = control.getCDockable(index);
            if (dockable instanceof ProjectFileHandler) {
                ProjectFileHandler fileHandler = (ProjectFileHandler) dockable;
                fileHandler.setProjectFile(fileHandler.getProjectFile());
            }
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }

    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent o) {}

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent o) {}

    @Override
    public void reset() {
        reportPanel.clearTables();
    }

    @Override
    public void setProject(ClusterFinderProject currentProject, AssayMethod activeAssay) {
        // Tables are cleared before the new project is stored, so results of the previous project
        // are not left showing.
        reset();

        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
    }
}
