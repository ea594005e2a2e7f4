/*
 * Builds the sample table's context menu from ClusterFinderCommand values, in four separated
 * groups: naming and design, enabled state, reference samples, and deletion. Each item uses the
 * command name as both its label and its action command, so the shared listener can tell items
 * apart by getActionCommand.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

/**
 * Context menu of the sample table; the items send their command names to the listener, which
 * works on the selected samples.
 */
public class SampleTablePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 6603948203416284401L;

	public SampleTablePopupMenu(ActionListener listener) {
		super();
		addItem(ClusterFinderCommand.EDIT_SAMPLE_NAME_COMMAND, listener);
		addItem(ClusterFinderCommand.EDIT_DESIGN_FOR_SELECTED_SAMPLES_COMMAND, listener);
		addSeparator();
		addItem(ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND, listener);
		addItem(ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND, listener);
		addItem(ClusterFinderCommand.INVERT_ENABLED_SAMPLES_COMMAND, listener);
		addSeparator();
		addItem(ClusterFinderCommand.SHOW_REFERENCE_SAMPLES_EDIT_DIALOG_COMMAND, listener);
		addSeparator();
		addItem(ClusterFinderCommand.DELETE_SAMPLE_COMMAND, listener);
	}

	private void addItem(ClusterFinderCommand command, ActionListener listener) {
		// The command name is passed twice, once as the visible text and once as the action
		// command the listener matches.
		SwingComponents.createMenuItemWithCommand(this, command.getName(), listener, command.getName());
	}
}
