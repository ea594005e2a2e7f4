/*
 * Builds a popup of three copy items whose commands all go to the one listener passed in, which
 * does the copying; a separator sets the whole-table copy apart from the two mass-list copies.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu of the spectrum table: copy all m/z values, or the two most intense per adduct, to
 * the clipboard, or copy the whole table. The table itself handles the commands.
 */
public class SpectrumTablePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 2265086604924458781L;

	/**
	 * Both mass-list items share COPY_ICON, and only the whole-table item uses
	 * COPY_WITH_HEADER_ICON; the icons load once per class at 24 pixels.
	 */
	private static final Icon COPY_ICON = SwingComponents.loadSizedIcon("copy", 24);
	private static final Icon COPY_WITH_HEADER_ICON = SwingComponents.loadSizedIcon("copyWithHeader", 24);

	private JMenuItem copyMassListMenuItem;
	private JMenuItem copyAdductSublistMenuItem;
	private JMenuItem copyTableDataMenuItem;

	public SpectrumTablePopupMenu(ActionListener listener) {
		super();

		copyMassListMenuItem = SwingComponents.createMenuItemFull(this,
				ClusterFinderCommand.COPY_MASS_LIST_AS_CSV_COMMAND.getName(), listener,
				ClusterFinderCommand.COPY_MASS_LIST_AS_CSV_COMMAND.getName(), 0, false, COPY_ICON);
		copyAdductSublistMenuItem = SwingComponents.createMenuItemFull(this,
				ClusterFinderCommand.COPY_SELECTED_ADUCT_MASS_SUBLIST_2_AS_CSV_COMMAND.getName(), listener,
				ClusterFinderCommand.COPY_SELECTED_ADUCT_MASS_SUBLIST_2_AS_CSV_COMMAND.getName(), 0, false, COPY_ICON);
		// The order of these calls is the order in the menu: both mass-list copies, then the
		// separator, then the table copy.
		addSeparator();
		copyTableDataMenuItem = SwingComponents.createMenuItemFull(this,
				ClusterFinderCommand.COPY_TABLE_DATA_COMMAND.getName(), listener,
				ClusterFinderCommand.COPY_TABLE_DATA_COMMAND.getName(), 0, false, COPY_WITH_HEADER_ICON);
	}
}
