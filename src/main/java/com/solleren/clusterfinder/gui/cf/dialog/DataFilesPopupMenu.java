package com.solleren.clusterfinder.gui.cf.dialog;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right-click menu of the data files table of the upload dialog: set the injection time of the
 * selected file, or the injection volume of the selected files. The command names are both the
 * labels and the action commands the listener dispatches on.
 */
public class DataFilesPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -2817536021379018547L;

	private static final Icon injectionTimeIcon = SwingComponents.loadSizedIcon("clock", 24);
	private static final Icon injectionVolumeIcon = SwingComponents.loadSizedIcon("addSample", 24);

	private JMenuItem injectionTimeMenuItem;
	private JMenuItem injectionVolumeMenuItem;

	public DataFilesPopupMenu(ActionListener listener) {
		super();

		// Label and action command come from the same command name, so the text shown and the
		// command the listener receives never differ.
		injectionTimeMenuItem = SwingComponents.createMenuItemWithCommand(this,
				ClusterFinderCommand.SPECIFY_INJ_TIME_COMMAND.getName(), listener,
				ClusterFinderCommand.SPECIFY_INJ_TIME_COMMAND.getName());
		injectionTimeMenuItem.setIcon(injectionTimeIcon);

		// Like the injection time item, one name serves as label and action command.
		injectionVolumeMenuItem = SwingComponents.createMenuItemWithCommand(this,
				ClusterFinderCommand.SPECIFY_INJ_VOLUME_COMMAND.getName(), listener,
				ClusterFinderCommand.SPECIFY_INJ_VOLUME_COMMAND.getName());
		injectionVolumeMenuItem.setIcon(injectionVolumeIcon);
	}
}
