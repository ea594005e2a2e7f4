/*
 * Toolbar that adds open and save project buttons to the shared project toolbar. Each button gets
 * a 32-pixel icon and is tied to the given listener by a command name.
 */
package com.solleren.clusterfinder.gui.msmsinterpretation;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class ProjectFileToolBar extends com.solleren.clusterfinder.gui.dialogs.ProjectToolBar {

	private static final long serialVersionUID = 1L;
	/**
	 * Icons are loaded once, when the class is first used, and shared by every toolbar instance.
	 */
	private static final Icon SAVE_ICON = SwingComponents.loadSizedIcon("save", 32);
	private static final Icon OPEN_ICON = SwingComponents.loadSizedIcon("open", 32);

	private JButton saveProjectButton;
	private JButton openProjectButton;

	public ProjectFileToolBar(ActionListener listener) {
		super(listener);

		// The command name is passed as two of the button's arguments, and buttonSize comes from
		// the parent toolbar.
		openProjectButton = SwingComponents.createSizedButton(this, null, OPEN_ICON, listener,
				ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(), ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(), buttonSize);
		
		openProjectButton = SwingComponents.createSizedButton(this, null, SAVE_ICON, listener,
				ClusterFinderCommand.SAVE_PROJECT_COMMAND.getName(), ClusterFinderCommand.SAVE_PROJECT_COMMAND.getName(), buttonSize);
	}

	/**
	 * Project or assay method changes leave this toolbar as it is.
	 */
	@Override
	public void refresh(ClusterFinderProject project, AssayMethod assayMethod) {
	}
}
