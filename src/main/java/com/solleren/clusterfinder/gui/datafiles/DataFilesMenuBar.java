/*
 * Builds a menu bar with a single Actions menu holding four items. Each item is made from a
 * ClusterFinderCommand constant, an icon and the one ActionListener given to the constructor. The
 * three items that change the data file list come first, and a separator sets them apart from the
 * output folder item.
 */
package com.solleren.clusterfinder.gui.datafiles;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DataFilesMenuBar extends JMenuBar {

	private static final long serialVersionUID = -6288875491040382193L;

	/**
	 * The icons are static, so they are loaded once at size 24 when the class initializes and are
	 * shared by every menu bar instance.
	 */
	private static final Icon openIcon = SwingComponents.loadSizedIcon("open", 24);
	private static final Icon addMultifileIcon = SwingComponents.loadSizedIcon("addMultifile", 24);
	private static final Icon removeMultifileIcon = SwingComponents.loadSizedIcon("removeMultifile", 24);
	private static final Icon clearIcon = SwingComponents.loadSizedIcon("clear", 24);

	private JMenu actionsMenu = new JMenu("Actions");
	private JMenuItem addDataFilesMenuItem, removeDataFilesMenuItem, clearDataMenuItem, selectOutputFolderMenuItem;

	public DataFilesMenuBar(ActionListener listener) {
		addDataFilesMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.ADD_RAW_DATA_FILES_COMMAND, addMultifileIcon, listener);
		removeDataFilesMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.REMOVE_RAW_DATA_FILES_COMMAND, removeMultifileIcon,
				listener);
		clearDataMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.CLEAR_RAW_DATA_LIST_DATA_COMMAND, clearIcon, listener);

		// The separator is added after the three data list items, which places the output folder
		// item in its own group at the bottom.
		actionsMenu.addSeparator();

		selectOutputFolderMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.SELECT_OUPUT_DIRECTORY_COMMAND, openIcon, listener);

		// The menu is added to the bar only after all its items have been created.
		add(actionsMenu);
	}
}
