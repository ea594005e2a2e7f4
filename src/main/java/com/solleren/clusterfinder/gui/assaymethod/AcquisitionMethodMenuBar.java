/*
 * Builds a menu bar with one "Actions" menu holding add, edit and delete items for acquisition
 * methods. Each item is created by SwingComponents.createFeatureMenuItem, which gets the menu, a
 * command, a 24-pixel icon and the caller's listener. The listener therefore receives all three
 * commands.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

public class AcquisitionMethodMenuBar extends JMenuBar {
    private static final long serialVersionUID = -6288875491040382193L;

    /**
     * Static, so each icon is loaded once at class initialization and shared by every menu bar
     * instance.
     */
    private static final Icon addIcon = SwingComponents.loadSizedIcon("addAcqMethod", 24);
    private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteAcqMethod",24);
    private static final Icon editIcon = SwingComponents.loadSizedIcon("editAcqMethod",24);

    private JMenu actionsMenu = new JMenu("Actions");

    private JMenuItem addMethodMenuItem;
    private JMenuItem editMethodMenuItem;
    private JMenuItem deleteMethodMenuItem;

    public AcquisitionMethodMenuBar(ActionListener listener) {
        addMethodMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.ADD_ASSAY_METHOD_DIALOG_COMMAND, addIcon, listener);
        editMethodMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.EDIT_ASSAY_METHOD_DIALOG_COMMAND, editIcon, listener);
        deleteMethodMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu, ClusterFinderCommand.DELETE_ASSAY_METHOD_COMMAND, deleteIcon, listener);


        // The menu is attached only after its items are created with it.
        this.add(actionsMenu);
    }
}
