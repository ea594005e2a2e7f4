/*
 * Builds a context menu with two items, one for the toggle-lock-identity command and one for the
 * add-bin-to-library-dialog command, both sent to the single listener passed in. For each item the
 * command's name is used for both string arguments of the helper, so the listener tells the two
 * items apart by those names.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

/**
 * Popup menu with the lock identity and add-to-library actions for a table
 * entry.
 * 
 * 
 */
public class TablePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -813269466616218943L;
	
	private static final Icon LOCK_ICON = SwingComponents
			.loadSizedIcon("locked", 24);
	private static final Icon LIBRARY_APPEND_ICON = SwingComponents
			.loadSizedIcon("libraryAppend", 24);
	private JMenuItem toggleLockMenuItem;
	private JMenuItem addBinToLibraryMenuItem;

	public TablePopupMenu(ActionListener listener) {
		super();

		toggleLockMenuItem = SwingComponents.createMenuItemWithCommand(this,
				ClusterFinderCommand.TOGGLE_LOCK_IDENTITY_COMMAND.getName(),
				listener, ClusterFinderCommand.TOGGLE_LOCK_IDENTITY_COMMAND
						.getName());
		// The icon is set on the item that the helper returns, after the item is created.
		toggleLockMenuItem.setIcon(LOCK_ICON);

		// Uses the same listener as the lock item; only the command name tells the two apart.
		addBinToLibraryMenuItem = SwingComponents
				.createMenuItemWithCommand(
						this,
						ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG
								.getName(), listener,
						ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG
								.getName());
		addBinToLibraryMenuItem.setIcon(LIBRARY_APPEND_ICON);

	}
}
