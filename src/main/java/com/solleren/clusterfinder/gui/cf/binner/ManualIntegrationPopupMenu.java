/*
 * Popup menu with a single item that sends the REINTEGRATE_ACTIVE_BIN_PARAMETERS command to the
 * listener passed in. SwingComponents.createMenuItemWithCommand builds the item with this menu as
 * its parent, and the item then gets a 24-pixel icon.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ManualIntegrationPopupMenu extends JPopupMenu {
	
	private static final long serialVersionUID = -3361306472470849898L;
	
	private JMenuItem manualIntegrationMenuItem;

	/**
	 * Static, so the icon is loaded once and shared by every menu instance.
	 */
	private final static Icon manualIntegrationIcon = SwingComponents.loadSizedIcon("manualIntegration", 24);
	
	public ManualIntegrationPopupMenu(final ActionListener actionListener) {
		manualIntegrationMenuItem = SwingComponents.createMenuItemWithCommand(this, ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN_PARAMETERS.getName(), actionListener, ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN_PARAMETERS.getName());
		manualIntegrationMenuItem.setIcon(manualIntegrationIcon);
	}

}
