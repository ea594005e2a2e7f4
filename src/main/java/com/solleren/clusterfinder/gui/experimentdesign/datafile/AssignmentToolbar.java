/*
 * Builds three icon buttons that send their command names to the given listener and enables or
 * disables them together as one unit. The constructor calls refresh with nulls, so the toolbar
 * starts with all three buttons disabled. setProject and refresh then enable them only when both a
 * project and an assay are given.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Toolbar of the data file assignment panel: assign a batch or another sample to the selected
 * data files, or delete them. The buttons work only while a project with an active assay is
 * shown.
 */
public class AssignmentToolbar extends ProjectToolBar {

	private static final long serialVersionUID = 4180763209358264213L;

	/**
	 * Icons are loaded once per class at 24 pixels and shared by every toolbar instance.
	 */
	private static final Icon batchIcon = SwingComponents.loadSizedIcon("assignBatch", 24);
	private static final Icon sampleIcon = SwingComponents.loadSizedIcon("editSample", 24);
	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteDataFile", 24);

	private JButton assignBatchButton;
	private JButton reassignSampleButton;
	private JButton deleteButton;

	public AssignmentToolbar(ActionListener listener) {
		super(listener);
		assignBatchButton = SwingComponents.createSizedButton(this, null, batchIcon, listener,
				ClusterFinderCommand.ASSIGN_BATCH_FOR_SELECTED_DATA_FILES_COMMAND.getName(),
				ClusterFinderCommand.ASSIGN_BATCH_FOR_SELECTED_DATA_FILES_COMMAND.getName(), buttonSize);
		reassignSampleButton = SwingComponents.createSizedButton(this, null, sampleIcon, listener,
				ClusterFinderCommand.REASSIGN_SAMPLE_FOR_SELECTED_DATA_FILES_COMMAND.getName(),
				ClusterFinderCommand.REASSIGN_SAMPLE_FOR_SELECTED_DATA_FILES_COMMAND.getName(), buttonSize);
		// Sets the delete button apart from the two assignment buttons.
		addSeparator(buttonSize);
		deleteButton = SwingComponents.createSizedButton(this, null, deleteIcon, listener,
				ClusterFinderCommand.DELETE_DATA_FILES_COMMAND.getName(),
				ClusterFinderCommand.DELETE_DATA_FILES_COMMAND.getName(), buttonSize);
		// Runs after all three buttons exist, since refresh sets each of them; with nulls it
		// disables all three.
		refresh(null, null);
	}

	public void setProject(ClusterFinderProject project, AssayMethod assay) {
		refresh(project, assay);
	}

	@Override
	public void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod) {
		// Both values are needed: a project without an active assay still leaves every button
		// disabled.
		boolean enabled = activeProject != null && activePanelMethod != null;
		assignBatchButton.setEnabled(enabled);
		reassignSampleButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
	}
}
