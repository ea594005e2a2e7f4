/*
 * Builds the editor's single "Actions" menu. Each item is made by createFeatureMenuItem from the
 * menu, a ClusterFinderCommand, an icon and the listener passed to the constructor.
 * ChemicalModificationEditor passes itself as that listener and matches incoming commands by name.
 * The items are grouped by separators into three sets: new, edit and delete; import and export;
 * and adding negative losses. The icons are static fields, loaded once for the class at 24 pixels.
 */
package com.solleren.clusterfinder.gui.chemmod;

import static com.solleren.clusterfinder.gui.dialogs.SwingComponents.createFeatureMenuItem;
import static com.solleren.clusterfinder.gui.dialogs.SwingComponents.loadSizedIcon;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DELETE_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EDIT_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EXPORT_MODIFICATIONS_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.IMPORT_MODIFICATIONS_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.NEW_MODIFICATION_COMMAND;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ModificationMenuBar extends JMenuBar
{

	private static final long serialVersionUID = -6288875491040382193L;
	private static final Icon NEW_MODIFICATION_ICON = loadSizedIcon("newModification", 24);
	private static final Icon EDIT_MODIFICATION_ICON = loadSizedIcon("editModification", 24);
	private static final Icon DELETE_MODIFICATION_ICON = loadSizedIcon("deleteModification", 24);
	private static final Icon LOAD_LIST_ICON = loadSizedIcon("loadList", 24);
	private static final Icon SAVE_DUPLICATES_ICON = loadSizedIcon("saveDuplicates", 24);
	/**
	 * Initialized with the field declaration, so the menu already exists when the constructor adds
	 * items to it.
	 */
	private JMenu actionsMenu = new JMenu("Actions");

	/**
	 * This loads the same icon resource as the new-modification item, so both menu entries look
	 * alike.
	 */
	private static final Icon ADD_NEGATIVE_LOSSES_ICON = loadSizedIcon("newModification", 24);

	private JMenuItem newModificationMenuItem;
	private JMenuItem editModificationMenuItem;
	private JMenuItem deleteModificationMenuItem;
	private JMenuItem importModificationsMenuItem;
	private JMenuItem exportModificationsMenuItem;
	private JMenuItem addNegativeLossesMenuItem;

	public ModificationMenuBar(final ActionListener listener)
	{
		newModificationMenuItem = createFeatureMenuItem(actionsMenu, NEW_MODIFICATION_COMMAND, NEW_MODIFICATION_ICON,
				listener);
		editModificationMenuItem = createFeatureMenuItem(actionsMenu, EDIT_MODIFICATION_COMMAND, EDIT_MODIFICATION_ICON,
				listener);
		deleteModificationMenuItem = createFeatureMenuItem(actionsMenu, DELETE_MODIFICATION_COMMAND,
				DELETE_MODIFICATION_ICON, listener);
		actionsMenu.addSeparator();
		importModificationsMenuItem = createFeatureMenuItem(actionsMenu, IMPORT_MODIFICATIONS_COMMAND, LOAD_LIST_ICON,
				listener);
		exportModificationsMenuItem = createFeatureMenuItem(actionsMenu, EXPORT_MODIFICATIONS_COMMAND,
				SAVE_DUPLICATES_ICON, listener);

		actionsMenu.addSeparator();
		addNegativeLossesMenuItem = createFeatureMenuItem(actionsMenu, ADD_NEGATIVE_LOSSES_COMMAND,
				ADD_NEGATIVE_LOSSES_ICON, listener);

		add(actionsMenu);
	}
}
