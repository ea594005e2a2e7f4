/*
 * Builds a popup menu with a single copy-table-data item and a 24-pixel icon. Choosing the item
 * sends the COPY_TABLE_DATA command name to the ActionListener given at construction, so the owner
 * decides what gets copied.
 */
package com.solleren.clusterfinder.gui.cf.panels;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CopyTableDataPopupMenu extends JPopupMenu {

    private static final long serialVersionUID = -1103869574442882090L;
    /**
     * Loaded once per class and shared by every popup instance.
     */
    private static final Icon copyIcon = SwingComponents.loadSizedIcon("copyWithHeader", 24);

    private JMenuItem copyTableDataMenuItem;
    private ActionListener listener;

    public CopyTableDataPopupMenu(ActionListener listener) {
        this.listener = listener;
        buildMenuItem();
    }

    private void buildMenuItem() {
        copyTableDataMenuItem = SwingComponents.createMenuItemWithCommand(this, ClusterFinderCommand.COPY_TABLE_DATA_COMMAND.getName(), listener, ClusterFinderCommand.COPY_TABLE_DATA_COMMAND.getName());
        copyTableDataMenuItem.setIcon(copyIcon);
    }

}
