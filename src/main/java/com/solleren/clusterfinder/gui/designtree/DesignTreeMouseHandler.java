/*
 * Turns mouse presses on the design tree into factor and level commands. The constructor builds
 * two popup menus whose items send add, edit and delete command names to the given listener. A
 * right-click shows the menu that matches the clicked node, but only if that node is already
 * selected. A left double-click fires the edit item for the node's kind. Commands therefore reach
 * the listener the same way whether chosen from a menu or by double-click.
 */
package com.solleren.clusterfinder.gui.designtree;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DesignTreeMouseHandler extends MouseAdapter {

    private final static Icon addFactorIcon = SwingComponents.loadSizedIcon("addFactor", 24);
    private final static Icon editFactorIcon = SwingComponents.loadSizedIcon("editFactor", 24);
    private final static Icon deleteFactorIcon = SwingComponents.loadSizedIcon("deleteFactor", 24);
    private final static Icon editLevelIcon = SwingComponents.loadSizedIcon("edit", 24);
    private final static Icon addLevelIcon = SwingComponents.loadSizedIcon("addCollection", 24);
    private final static Icon deleteLevelIcon = SwingComponents.loadSizedIcon("deleteCollection", 24);

    private DesignTree tree;
    private ActionListener listener;
    private JPopupMenu factorMenu;
    private JPopupMenu levelMenu;
    /**
     * These items are static and reassigned by each construction; handleDoubleClick fires
     * editFactorItem and editLevelItem.
     */
    private static JMenuItem addFactorItem;
    private static JMenuItem deleteFactorItem;
    private static JMenuItem editFactorItem;
    private static JMenuItem deleteLevelItem;
    private static JMenuItem editLevelItem;
    private static JMenuItem addLevelItem;


    /**
     * Both menus are built once here and reused for every popup.
     */
    public DesignTreeMouseHandler(ActionListener listener, DesignTree tree){
        this.listener = listener;
        this.tree = tree;

        // menu for factor nodes
        factorMenu = new JPopupMenu();
        addFactorItem = SwingComponents.createMenuItemWithCommand(factorMenu,
                ClusterFinderCommand.ADD_FACTOR_COMMAND.getName(), listener, ClusterFinderCommand.ADD_FACTOR_COMMAND.getName());
        addFactorItem.setIcon(DesignTreeMouseHandler.addFactorIcon);
        editFactorItem = SwingComponents.createMenuItemWithCommand(factorMenu,
                ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName(), listener, ClusterFinderCommand.EDIT_FACTOR_COMMAND.getName());
        editFactorItem.setIcon(DesignTreeMouseHandler.editFactorIcon);
        deleteFactorItem = SwingComponents.createMenuItemWithCommand(factorMenu,
                ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName(), listener, ClusterFinderCommand.DELETE_FACTOR_COMMAND.getName());
        deleteFactorItem.setIcon(DesignTreeMouseHandler.deleteFactorIcon);

        // menu for level nodes
        levelMenu = new JPopupMenu();
        addLevelItem = SwingComponents.createMenuItemWithCommand(levelMenu,
                ClusterFinderCommand.ADD_LEVEL_COMMAND.getName(), listener, ClusterFinderCommand.ADD_LEVEL_COMMAND.getName());
        addLevelItem.setIcon(DesignTreeMouseHandler.addLevelIcon);
        editLevelItem = SwingComponents.createMenuItemWithCommand(levelMenu,
                ClusterFinderCommand.EDIT_LEVEL_COMMAND.getName(), listener, ClusterFinderCommand.EDIT_LEVEL_COMMAND.getName());
        editLevelItem.setIcon(DesignTreeMouseHandler.editLevelIcon);
        deleteLevelItem = SwingComponents.createMenuItemWithCommand(levelMenu,
                ClusterFinderCommand.DELETE_LEVEL_COMMAND.getName(), listener, ClusterFinderCommand.DELETE_LEVEL_COMMAND.getName());
        deleteLevelItem.setIcon(DesignTreeMouseHandler.deleteLevelIcon);
    }


    @Override
    public void mousePressed(MouseEvent e) {
        // The popup trigger is tested on both press and release because look and feels raise it on
        // different events.
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
        // Only the left button's second press opens the editor; a right-button double press does
        // not.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
            handleDoubleClick(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
        
    }

    private void showPopup(MouseEvent e) {
        TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
        // Clicks on empty space beside or below the rows show nothing.
        if (treePath == null) {
            return;
        }
        // If neither a factor nor a level is selected, no menu applies.
        if (tree.findFirstFactor() == null && tree.findFirstLevel() == null) {
            return;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent( );
        Object obj = node.getUserObject();
        if (obj instanceof DesignNode) {
            Object currentFactor = ((DesignNode) obj).getUserObject();
            if (currentFactor instanceof ExperimentDesignFactor) {
                if (tree.findFirstFactor() == null) return;
                // The menu opens only when the clicked factor equals the selected one. For
                // example, with factor A selected, a right-click on factor B shows no menu.
                if (tree.findFirstFactor().equals(currentFactor)) {
                    factorMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
            if (currentFactor instanceof ExperimentDesignLevel) {
                if (tree.findFirstLevel() == null) return;
                // Levels follow the same rule: the clicked level must equal the first selected
                // level.
                if (tree.findFirstLevel().equals(currentFactor)) {
                    levelMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    private void handleDoubleClick(MouseEvent e) {

        TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
        if (treePath == null) {
            return;
        }
        // Unlike showPopup, no selection is needed here; the clicked node alone decides.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent( );
        Object obj = node.getUserObject();
        if (obj instanceof DesignNode) {
            Object currentFactor = ((DesignNode) obj).getUserObject();
            if (currentFactor instanceof ExperimentDesignFactor) {
                // doClick fires the menu item's action, so the listener gets the edit factor
                // command as if it had been chosen from the popup.
                editFactorItem.doClick();
            }
            if (currentFactor instanceof ExperimentDesignLevel) {
                // Level rows reach the edit level command the same way.
                editLevelItem.doClick();
            }
        }
    }

}
