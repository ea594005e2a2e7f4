package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

/**
 * Context menu of the data file assignment table; the items send their command names to the
 * listener, which works on the selected data files.
 */
public class DataFilePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -2790145520836617325L;

	public DataFilePopupMenu(ActionListener listener) {
		super();
		// Items appear in call order.
		addItem(ClusterFinderCommand.ASSIGN_BATCH_FOR_SELECTED_DATA_FILES_COMMAND, listener);
		addItem(ClusterFinderCommand.REASSIGN_SAMPLE_FOR_SELECTED_DATA_FILES_COMMAND, listener);
		addSeparator();
		addItem(ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND, listener);
		addItem(ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND, listener);
		// Deletion sits apart from the other items behind its own separator.
		addSeparator();
		addItem(ClusterFinderCommand.DELETE_DATA_FILES_COMMAND, listener);
	}

	private void addItem(ClusterFinderCommand command, ActionListener listener) {
		// The command name is both the item text and its action command, so the listener tells the
		// items apart by ClusterFinderCommand name.
		SwingComponents.createMenuItemWithCommand(this, command.getName(), listener, command.getName());
	}
}
