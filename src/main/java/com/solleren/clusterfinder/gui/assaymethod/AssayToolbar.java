package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * Toolbar of the assay method manager: add, edit and delete buttons that send the same commands
 * as the manager's Actions menu to the listener.
 */
public class AssayToolbar extends ProjectToolBar {

	private static final long serialVersionUID = 2518240907362045813L;

	private static final Icon addIcon = SwingComponents.loadSizedIcon("addAcqMethod", 24);
	private static final Icon editIcon = SwingComponents.loadSizedIcon("editAcqMethod", 24);
	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteAcqMethod", 24);

	public AssayToolbar(ActionListener listener) {
		super(listener);

		// Add and edit send the *_DIALOG_ commands, not ADD_ or EDIT_ASSAY_METHOD_COMMAND. The
		// editor's save button sends those.
		SwingComponents.createSizedButton(this, null, addIcon, listener,
				ClusterFinderCommand.ADD_ASSAY_METHOD_DIALOG_COMMAND.getName(),
				ClusterFinderCommand.ADD_ASSAY_METHOD_DIALOG_COMMAND.getName(), buttonSize);
		SwingComponents.createSizedButton(this, null, editIcon, listener,
				ClusterFinderCommand.EDIT_ASSAY_METHOD_DIALOG_COMMAND.getName(),
				ClusterFinderCommand.EDIT_ASSAY_METHOD_DIALOG_COMMAND.getName(), buttonSize);
		// Delete has no dialog command. Its command goes straight to the listener.
		SwingComponents.createSizedButton(this, null, deleteIcon, listener,
				ClusterFinderCommand.DELETE_ASSAY_METHOD_COMMAND.getName(),
				ClusterFinderCommand.DELETE_ASSAY_METHOD_COMMAND.getName(), buttonSize);
	}

	/**
	 * The methods are managed in the database, not in a project, so the buttons stay enabled.
	 */
	@Override
	public void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod) {
	}
}
