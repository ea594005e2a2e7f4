/*
 * Builds the right-click menu for the synonym table with three items: set primary, then a
 * separator, then add and delete. Each item's label and action command are the same command name,
 * and every item reports to the single controller passed in. SynonymTable passes itself, so its
 * actionPerformed dispatches by comparing these names.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SynonymPopupMenu extends JPopupMenu {
	
	private static final long serialVersionUID = 4117453365511909305L;
	
	private static final Icon APPROVED_BIN_ICON = SwingComponents.loadSizedIcon("approvedBin", 24);
	private static final Icon ADD_COMPOUND_ICON = SwingComponents.loadSizedIcon("addCompound", 24);
	private static final Icon DELETE_ICON = SwingComponents.loadSizedIcon("delete", 24);

	private JMenuItem addSynonymMenuItem;
	private JMenuItem setPrimaryMenuItem;
	private JMenuItem deleteSynonymMenuItem;
	
	public SynonymPopupMenu(ActionListener controller) {
		super();
		
		// The command name serves as both the label and the action command, which is what the
		// controller compares against.
		this.setPrimaryMenuItem = SwingComponents.createMenuItemFull(this, ClusterFinderCommand.SET_PRIMARY_COMPOUND_NAME_COMMAND.getName(), 
				controller, ClusterFinderCommand.SET_PRIMARY_COMPOUND_NAME_COMMAND.getName(), 0, false, APPROVED_BIN_ICON);
		this.addSeparator();
		this.addSynonymMenuItem = SwingComponents.createMenuItemFull(this, ClusterFinderCommand.ADD_SYNONYM_DIAOG_COMMAND.getName(), 
				controller, ClusterFinderCommand.ADD_SYNONYM_DIAOG_COMMAND.getName(), 0, false, ADD_COMPOUND_ICON);
		this.deleteSynonymMenuItem = SwingComponents.createMenuItemFull(this, ClusterFinderCommand.DELETE_SYNONYM_COMMAND.getName(), 
				controller, ClusterFinderCommand.DELETE_SYNONYM_COMMAND.getName(), 0, false, DELETE_ICON);
	}

}
