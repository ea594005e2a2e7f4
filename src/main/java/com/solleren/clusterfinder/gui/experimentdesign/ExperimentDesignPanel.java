/*
 * Hosts the experiment design view as a dockable with its own nested docking area, in which a data
 * file assignment panel, a sample properties table and a design editor share one grid cell.
 * Project changes and design change events are passed on to these three panels, and each reloads
 * its view. The dock arrangement is tied to a layout file under the given docks directory. That
 * file is read back if it exists and written out otherwise.
 */
package com.solleren.clusterfinder.gui.experimentdesign;

import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.designtree.ExperimentDesignEditor;
import com.solleren.clusterfinder.gui.experimentdesign.datafile.DataFileAssignmentPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.sampleproperties.SamplePropertiesDockable;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ExperimentDesignPanel extends DockablePanel implements TableModelListener {

	private final File layoutFile;
	private static final Icon treeIcon = SwingComponents.loadSizedIcon("doe-tree", 16);
	private ExportDesignPanel exportPanel;
	private DataFileAssignmentPanel dataFilePanel;
	private SamplePropertiesDockable designTablePanel;
	private ExperimentDesignEditor designDetailsPanel;
	
	public ExperimentDesignPanel(Path docksPath) {
		super("Experiment design", treeIcon, "Experiment design", DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The layout file lives under the given docks directory and stays fixed for the panel's
		// lifetime; getProjectFile returns it.
		layoutFile = docksPath.resolve("ExperimentDesignPanel.layout").toFile();
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		// Create grid control
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		applyEclipseColors(control);

		// Create grid
		grid = new CGrid(control);
		dataFilePanel = new DataFileAssignmentPanel();
		designTablePanel = new SamplePropertiesDockable();
		designDetailsPanel = new ExperimentDesignEditor();
		// All three dockables are passed to one 0,0,100,100 cell, so they are stacked in a single
		// area instead of splitting the space between them.
		grid.add(0, 0, 100, 100, dataFilePanel, designTablePanel, designDetailsPanel);

		// Place in central area
		control.getContentArea().deploy(grid);
		// The grid is deployed before setTemplateFile runs at the end of the constructor, so a
		// layout written on first use includes all three dockables.
		add(control.getContentArea(), BorderLayout.CENTER);

		setTemplateFile(layoutFile);
	}

	@Override
	protected void createDockActions() {
		super.createDockActions();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		e.getActionCommand();
	}

	@Override
	public void setTemplateFile(File templateFile) {
		// The choice depends on whether the field layoutFile exists, not the argument. With a
		// saved layout the file is read and applied; otherwise the current arrangement is written
		// to templateFile as the starting layout. Errors are only printed, and the arrangement on
		// screen is kept.
		if (layoutFile.exists()) {
			try {
				control.readXML(templateFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				control.writeXML(templateFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProjectFile(File projectFile) {
		try {
			// Saves the current dock arrangement to the given file; an I/O failure is printed and
			// otherwise ignored.
			control.writeXML(projectFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}
	
	@Override
	public void clear() {
		dataFilePanel.clear();
		designTablePanel.resetView();
		designDetailsPanel.clearTable();
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onProjectChanged(ClusterFinderProject newProject, AssayMethod newActiveAssay) {
		// The data file panel below receives the inherited currentProject and activeAssay fields
		// rather than this method's arguments, while the other two panels reload from their own
		// sources.
		super.updateActiveAssay();
		
		// set the details of the samples
		designTablePanel.reloadDesign();
		designDetailsPanel.reloadDesign();
		
		dataFilePanel.setProject(currentProject, activeAssay);
	}

	@Override
	public void statusChanged(TaskStatusEvent status) {
		
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent designChangeEvent) {
		// A design change reloads all three panels; the data file panel fetches the project again
		// from ClusterFinderCore in its reloadDesign.
		dataFilePanel.reloadDesign();
		designTablePanel.reloadDesign();
		designDetailsPanel.reloadDesign();
	}

	@Override
	public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent subsetEvent) {
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
		}

	}

	@Override
	public void itemStateChanged(ItemEvent e) {

	}

}
