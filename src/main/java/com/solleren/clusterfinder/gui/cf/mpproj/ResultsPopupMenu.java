/*
 * Builds a one-item context menu whose delete entry uses the DELETE_SELESTED_RESULT_SET_COMMAND
 * name as both its label and its action command, so the supplied listener identifies the action by
 * that string.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ResultsPopupMenu extends JPopupMenu
{
	private static final long serialVersionUID = 702774401229793555L;

	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteDataFile", 24);

	private JMenuItem deleteMenuItem;

	public ResultsPopupMenu(ActionListener listener)
	{
		super();

		deleteMenuItem = SwingComponents.createMenuItemWithCommand(this,
				ClusterFinderCommand.DELETE_SELESTED_RESULT_SET_COMMAND.getName(),
				listener, ClusterFinderCommand.DELETE_SELESTED_RESULT_SET_COMMAND.getName());

		// The icon is a static field, loaded once and shared by every menu instance.
		deleteMenuItem.setIcon(deleteIcon);
	}

}
