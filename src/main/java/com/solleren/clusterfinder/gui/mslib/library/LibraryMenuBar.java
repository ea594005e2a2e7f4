/*
 * Builds a menu bar with one Actions menu whose items open, create, edit, duplicate and delete
 * compound libraries. Each item is made by SwingComponents.createFeatureMenuItem from a
 * ClusterFinderCommand constant, an icon and the single ActionListener passed to the constructor,
 * so every menu event reaches that one listener, which has to tell the items apart. Separators
 * split the menu into three groups: opening, the dialog-based create, edit and duplicate actions,
 * and deletion.
 */
package com.solleren.clusterfinder.gui.mslib.library;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class LibraryMenuBar extends JMenuBar {

    private static final long serialVersionUID = -6288875491040382193L;

    /**
     * The icons are static, so they are loaded once when the class is initialised and shared by
     * every menu bar instance; each is requested at 24 pixels.
     */
    private static final Icon newLibraryIcon = SwingComponents.loadSizedIcon("newlibrary", 24); 
    private static final Icon editLibraryIcon = SwingComponents.loadSizedIcon("editLibrary", 24); 
    private static final Icon openLibraryIcon = SwingComponents.loadSizedIcon("open", 24); 
    private static final Icon deleteLibraryIcon = SwingComponents.loadSizedIcon("deleteLibrary", 24); 
    private static final Icon duplicateLibraryIcon = SwingComponents.loadSizedIcon("duplicateLibrary", 24); 
    private static final Icon libAcqMethodMatchIcon = SwingComponents.loadSizedIcon("libAcqMethodMatch", 24); 
    
    
    private JMenu actionsMenu = new JMenu("Actions");
    private JMenuItem newLibraryMenuItem;
    private JMenuItem editLibraryInfoMenuItem;
    private JMenuItem openLibraryMenuItem;
    private JMenuItem duplicateLibraryMenuItem;
    private JMenuItem deleteLibraryMenuItem;
    
    public LibraryMenuBar(ActionListener listener) {
    

        
        // Items and separators appear in actionsMenu in the order of these calls, so moving a call
        // changes the visible menu order.
        openLibraryMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu,
                ClusterFinderCommand.OPEN_LIBRARY_COMMAND, openLibraryIcon, listener);

        actionsMenu.addSeparator();
        
        newLibraryMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu,
                ClusterFinderCommand.NEW_LIBRARY_DIALOG_COMMAND, newLibraryIcon, listener);
        
        editLibraryInfoMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu,
                ClusterFinderCommand.EDIT_LIBRARY_DIALOG_COMMAND, editLibraryIcon, listener);
        
        duplicateLibraryMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu,
                ClusterFinderCommand.DUPLICATE_LIBRARY_DIALOG_COMMAND, duplicateLibraryIcon, listener);
        
        actionsMenu.addSeparator();
        
        deleteLibraryMenuItem = SwingComponents.createFeatureMenuItem(actionsMenu,
                ClusterFinderCommand.DELETE_LIBRARY_COMMAND, deleteLibraryIcon, listener);

        add(actionsMenu);
    }

}
