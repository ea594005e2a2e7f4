/*
 * Toolbar of six buttons, each of which carries one editor command name as its action command.
 * Every button reports to the listener passed in, which also goes to ProjectToolBar. Separators
 * split the buttons into three groups: creating, editing and deleting a single modification;
 * importing and exporting the list; and adding negative losses. The toolbar holds no state beyond
 * its buttons, and refresh leaves them as they are.
 */
package com.solleren.clusterfinder.gui.chemmod;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DELETE_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EDIT_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EXPORT_MODIFICATIONS_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.IMPORT_MODIFICATIONS_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.NEW_MODIFICATION_COMMAND;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Toolbar of the chemical modification editor with the same commands as its Actions menu; every
 * button sends its command name to the editor.
 */
public class ModificationToolBar extends ProjectToolBar {

	private static final long serialVersionUID = 2913362412946127380L;

	/**
	 * Icons are loaded once for the class at 24 pixels. buttonSize, inherited from ProjectToolBar,
	 * sets the size of every button.
	 */
	private static final Icon newModificationIcon = SwingComponents.loadSizedIcon("newModification", 24);
	private static final Icon editModificationIcon = SwingComponents.loadSizedIcon("editModification", 24);
	private static final Icon deleteModificationIcon = SwingComponents.loadSizedIcon("deleteModification", 24);
	private static final Icon loadListIcon = SwingComponents.loadSizedIcon("loadList", 24);
	private static final Icon saveDuplicatesIcon = SwingComponents.loadSizedIcon("saveDuplicates", 24);

	private JButton newModificationButton;
	private JButton editModificationButton;
	private JButton deleteModificationButton;
	private JButton importModificationsButton;
	private JButton exportModificationsButton;
	private JButton addNegativeLossesButton;

	public ModificationToolBar(ActionListener listener) {
		super(listener);

		// Each button's action command is its command's name, which is the string the listener
		// receives when the button is pressed.
		newModificationButton = SwingComponents.createSizedButton(this, null, newModificationIcon, listener,
				NEW_MODIFICATION_COMMAND.getName(), NEW_MODIFICATION_COMMAND.getName(), buttonSize);
		editModificationButton = SwingComponents.createSizedButton(this, null, editModificationIcon, listener,
				EDIT_MODIFICATION_COMMAND.getName(), EDIT_MODIFICATION_COMMAND.getName(), buttonSize);
		deleteModificationButton = SwingComponents.createSizedButton(this, null, deleteModificationIcon, listener,
				DELETE_MODIFICATION_COMMAND.getName(), DELETE_MODIFICATION_COMMAND.getName(), buttonSize);
		// The separator is sized with buttonSize so it lines up with the buttons.
		addSeparator(buttonSize);
		importModificationsButton = SwingComponents.createSizedButton(this, null, loadListIcon, listener,
				IMPORT_MODIFICATIONS_COMMAND.getName(), IMPORT_MODIFICATIONS_COMMAND.getName(), buttonSize);
		// Export shows the saveDuplicates icon; the icon does not choose the action, only the
		// command name does.
		exportModificationsButton = SwingComponents.createSizedButton(this, null, saveDuplicatesIcon, listener,
				EXPORT_MODIFICATIONS_COMMAND.getName(), EXPORT_MODIFICATIONS_COMMAND.getName(), buttonSize);
		addSeparator(buttonSize);
		// Same icon as new modification, as in the menu bar.
		addNegativeLossesButton = SwingComponents.createSizedButton(this, null, newModificationIcon, listener,
				ADD_NEGATIVE_LOSSES_COMMAND.getName(), ADD_NEGATIVE_LOSSES_COMMAND.getName(), buttonSize);
	}

	/**
	 * The modification list does not depend on the project or assay, so every button stays
	 * enabled.
	 */
	@Override
	public void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod) {

	}
}
