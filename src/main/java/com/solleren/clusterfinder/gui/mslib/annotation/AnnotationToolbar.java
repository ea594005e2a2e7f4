/*
 * Adds three icon buttons to a ProjectToolBar, each carrying one annotation command name and
 * reporting to the listener that is also handed to the superclass.
 */
package com.solleren.clusterfinder.gui.mslib.annotation;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.CREATE_NEW_FEATURE_ANNOTATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DELETE_FEATURE_ANNOTATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EDIT_FEATURE_ANNOTATION_COMMAND;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Create, edit and delete buttons of the annotation panel; each sends its command name to the
 * panel.
 */
public class AnnotationToolbar extends ProjectToolBar {

	private static final long serialVersionUID = -2217815467460853906L;

	/**
	 * The icons are loaded once per class at 24 pixels; the edit icon is the same resource the
	 * annotation editor loads at 32 pixels.
	 */
	private static final Icon newIcon = SwingComponents.loadSizedIcon("newFeatureSubset", 24);
	private static final Icon editIcon = SwingComponents.loadSizedIcon("editCollection", 24);
	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteCollection", 24);

	private JButton createButton;
	private JButton editButton;
	private JButton deleteButton;

	/**
	 * The buttons are created in this order, create, edit and delete, each with null as its second
	 * argument, its icon, the inherited buttonSize and the command name passed twice.
	 */
	public AnnotationToolbar(ActionListener listener) {
		super(listener);

		createButton = SwingComponents.createSizedButton(this, null, newIcon, listener,
				CREATE_NEW_FEATURE_ANNOTATION_COMMAND.getName(), CREATE_NEW_FEATURE_ANNOTATION_COMMAND.getName(), buttonSize);
		editButton = SwingComponents.createSizedButton(this, null, editIcon, listener,
				EDIT_FEATURE_ANNOTATION_COMMAND.getName(), EDIT_FEATURE_ANNOTATION_COMMAND.getName(), buttonSize);
		// Delete sends its command at once; this toolbar asks for no confirmation, so any such
		// step is up to the listener.
		deleteButton = SwingComponents.createSizedButton(this, null, deleteIcon, listener,
				DELETE_FEATURE_ANNOTATION_COMMAND.getName(), DELETE_FEATURE_ANNOTATION_COMMAND.getName(), buttonSize);
	}

	/**
	 * Annotations belong to features, not to the project, so nothing changes here; the panel
	 * enables the whole toolbar through setToolbarEnabled.
	 */
	@Override
	public void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod) {

	}
}
