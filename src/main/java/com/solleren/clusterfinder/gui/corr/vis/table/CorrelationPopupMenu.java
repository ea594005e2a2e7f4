/*
 * Context menu that offers two commands, identified by
 * ClusterFinderCommand.ASSIGN_SELECTED_MODIFICATION_TO_BIN_COMMAND and
 * LOOKUP_NEUTRAL_MASS_IN_DB_COMMAND. Both are routed to the single ActionListener given to the
 * constructor.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CorrelationPopupMenu extends JPopupMenu {

    private static final long serialVersionUID = -4597900586695996404L;
    /**
     * The icons are static, so they are loaded once when the class initialises and shared by every
     * menu instance.
     */
    private static final Icon annotationIcon = SwingComponents.loadSizedIcon("msAnnotation", 24);
    private static final Icon databaseIcon = SwingComponents.loadSizedIcon("searchDatabase", 24);
    private JMenuItem addSelectedToLibraryMenuItem;

    private JMenuItem dbLookupMenuItem;

    public CorrelationPopupMenu(ActionListener listener) {
        super();

        // SwingComponents builds the item on this menu with the shared listener, and the command's
        // name is given for both text arguments.
        this.addSelectedToLibraryMenuItem = SwingComponents.createMenuItemWithCommand(
                this,
                ClusterFinderCommand.ASSIGN_SELECTED_MODIFICATION_TO_BIN_COMMAND.getName(),
                listener,
                ClusterFinderCommand.ASSIGN_SELECTED_MODIFICATION_TO_BIN_COMMAND.getName());
        this.addSelectedToLibraryMenuItem.setIcon(annotationIcon);

        this.dbLookupMenuItem = SwingComponents.createMenuItemWithCommand(
                this,
                ClusterFinderCommand.LOOKUP_NEUTRAL_MASS_IN_DB_COMMAND.getName(),
                listener,
                ClusterFinderCommand.LOOKUP_NEUTRAL_MASS_IN_DB_COMMAND.getName());
        
        this.dbLookupMenuItem.setIcon(databaseIcon);
        
    }
}
