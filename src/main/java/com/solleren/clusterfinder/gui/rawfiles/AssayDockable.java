package com.solleren.clusterfinder.gui.rawfiles;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Tab of the raw data file manager for one assay of the project: the assay's data files. Files
 * added here are matched to samples in the AddSamplesDialog and copied into the assay's raw data
 * folder.
 */
public class AssayDockable extends DefaultSingleCDockable {

	/**
	 * The icons are loaded once and shared by all assay tabs.
	 */
	private static final Icon assayIcon = SwingComponents.loadSizedIcon("acqMethod", 16);
	private static final Icon activeAssayIcon = SwingComponents.loadSizedIcon("activeAcqMethod", 16);

	private AssayMethod assay;
	private ExperimentPanel experimentPanel;

	public AssayDockable(AssayMethod assay, ClusterFinderProject project) {
		// The method id keeps the dockable ids of two assays apart even if their names are alike.
		super(assay.getMethodId(), assayIcon, assay.getMethodName(), null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The user cannot close an assay tab.
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));
		this.assay = assay;
		experimentPanel = new ExperimentPanel(project, assay);
		add(experimentPanel, BorderLayout.CENTER);
	}

	public AssayMethod getAssay() {
		return assay;
	}

	/**
	 * Marks the tab of the project's active assay.
	 */
	public void setActive(boolean active) {
		setTitleIcon(active ? activeAssayIcon : assayIcon);
		setTitleText(active ? assay.getMethodName() + " (active)" : assay.getMethodName());
	}

	public void update(ClusterFinderProject project, AssayMethod assay) {
		// Only the assay and the panel are replaced; the dockable id stays the method id given at
		// construction.
		this.assay = assay;
		experimentPanel.showAssay(project, assay);
	}

	/**
	 * Opens the dialog that matches the files to samples. With no samples in the design, samples
	 * are made from the file names; otherwise the user chooses.
	 */
	public void addDataFiles(File[] files) {
		ClusterFinderProject project = experimentPanel.getProject();
		// Without a project, files are ignored.
		if (project == null)
			return;

		// The question is asked only when the design already has samples; with an empty design,
		// samples are always made from the file names.
		boolean autoImport = project.getExperimentDesign().getSamples().isEmpty()
				|| MessageDialogs.showConfirm("Create new samples from the file names?\n"
						+ "(Choose \"No\" to assign the files to existing samples)", getContentPane()) == JOptionPane.YES_OPTION;

		AddSamplesDialog dialog = new AddSamplesDialog(experimentPanel, files, autoImport);
		dialog.setLocationRelativeTo(getContentPane());
		dialog.setVisible(true);
	}

	public Collection<DataFile> getSelectedDataFiles() {
		return experimentPanel.getSelectedDataFiles();
	}
}
