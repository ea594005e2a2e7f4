/*
 * Turns mouse gestures on a FeatureTree into popup menus whose items send ClusterFinderCommand
 * names to the shared ActionListener. The constructor builds three menus: add or delete for
 * library feature nodes, delete for spectrum nodes, and sorting for the root and group nodes.
 * mousePressed and mouseReleased both check isPopupTrigger because platforms raise the trigger on
 * different events. showPopup then picks the menu from the node under the pointer, and a
 * left-button double click goes to handleDoubleClick.
 */
package com.solleren.clusterfinder.gui.mlsreview.tree;

import com.solleren.clusterfinder.data.AdductSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.FragmentSpectrum;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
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

public class FeatureTreeMouseHandler extends MouseAdapter {

    private ActionListener listener;

    private FeatureTree tree;

    private JPopupMenu libraryPopup;

    private JPopupMenu spectrumPopup;

    private JPopupMenu sortPopup;

    /**
     * These menu items are static, so each new handler reassigns them to the items of its own
     * menus.
     */
    private static JMenuItem addToLibraryMenuItem;
    private static JMenuItem deleteFeatureMenuItem;
    private static JMenuItem deleteSpectrumMenuItem;
    private static JMenuItem sortByNameMenuItem;
    private static JMenuItem sortByMzMenuItem;
    private static JMenuItem sortByRtMenuItem;


    private static final Icon DELETE_ICON = SwingComponents.loadSizedIcon("delete", 24);

    private static final Icon LIBRARY_APPEND_ICON = SwingComponents.loadSizedIcon("libraryAppend", 24);

    private static final Icon SORT_NAME_ICON = SwingComponents.loadSizedIcon("sortByName", 24);

    private static final Icon SORT_MASS_ICON = SwingComponents.loadSizedIcon("sortByMass", 24);

    private static final Icon SORT_RT_ICON = SwingComponents.loadSizedIcon("sortByRT", 24);




    public FeatureTreeMouseHandler(ActionListener listener, FeatureTree tree) {

        this.listener = listener;
        this.tree = tree;

        libraryPopup = new JPopupMenu();

        addToLibraryMenuItem = SwingComponents.createMenuItemWithCommand(libraryPopup, ClusterFinderCommand.ADD_MLS_FEATURE_TO_LIBRARY.getName(), listener, ClusterFinderCommand.ADD_MLS_FEATURE_TO_LIBRARY.getName());

        addToLibraryMenuItem.setIcon(LIBRARY_APPEND_ICON);

        deleteFeatureMenuItem = SwingComponents.createMenuItemWithCommand(libraryPopup, ClusterFinderCommand.DELETE_SELECTED_MLS_FEATURE.getName(), listener, ClusterFinderCommand.DELETE_SELECTED_MLS_FEATURE.getName());

        deleteFeatureMenuItem.setIcon(DELETE_ICON);

        spectrumPopup = new JPopupMenu();

        deleteSpectrumMenuItem = SwingComponents.createMenuItemWithCommand(spectrumPopup, ClusterFinderCommand.DELETE_SELECTED_MLS_SPECTRUM.getName(), listener, ClusterFinderCommand.DELETE_SELECTED_MLS_SPECTRUM.getName());

        deleteSpectrumMenuItem.setIcon(DELETE_ICON);

        sortPopup = new JPopupMenu();

        sortByNameMenuItem = SwingComponents.createMenuItemWithCommand(sortPopup, ClusterFinderCommand.SORT_BY_NAME.getName(), listener, ClusterFinderCommand.SORT_BY_NAME.getName());

        sortByNameMenuItem.setIcon(SORT_NAME_ICON);

        sortByMzMenuItem = SwingComponents.createMenuItemWithCommand(sortPopup, ClusterFinderCommand.SORT_BY_MZ.getName(), listener, ClusterFinderCommand.SORT_BY_MZ.getName());

        sortByMzMenuItem.setIcon(SORT_MASS_ICON);

        sortByRtMenuItem = SwingComponents.createMenuItemWithCommand(sortPopup, ClusterFinderCommand.SORT_BY_RT.getName(), listener, ClusterFinderCommand.SORT_BY_RT.getName());

        sortByRtMenuItem.setIcon(SORT_RT_ICON);

    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
        // The second press of a double click reports a click count of 2, so this runs on that
        // press.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {

            handleDoubleClick(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
            showPopup(event);
        }
    }

    private void showPopup(MouseEvent event) {
        // The menu follows the row under the pointer, not the current selection; a click on empty
        // space gives a null path and no menu.
        TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        if (path == null) {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object treeObject = node.getUserObject();
        if (treeObject instanceof LibraryMsFeature) {

            libraryPopup.show(event.getComponent(), event.getX(), event.getY());

        }

        // All three spectrum node types share the one delete menu.
        if (treeObject instanceof AdductSpectrum || treeObject instanceof TandemMassSpectrum || treeObject instanceof FragmentSpectrum) {

            spectrumPopup.show(event.getComponent(), event.getX(), event.getY());

        }


        // DefaultMutableTreeNode does not override equals, so these are identity checks against
        // the model's own root and group nodes. The cast requires the tree to use a
        // FeatureTreeModel. FileFeatureCollection nodes match no check at all and get no menu.
        if (node.equals(tree.getModel().getRoot()) || node.equals(((FeatureTreeModel) tree.getModel()).getLibraryFeaturesNode()) || node.equals(((FeatureTreeModel) tree.getModel()).getDataFilesNode())) {

            sortPopup.show(event.getComponent(), event.getX(), event.getY());

        }
    }

    private void handleDoubleClick(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object treeObject = node.getUserObject();
        if (treeObject instanceof DataFile) {

        }

        if (treeObject instanceof MassSpectrum) {
        }

    }


}
