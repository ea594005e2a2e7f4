/*
 * Builds the cluster tree's context menus once, in the constructor, and shows the one that matches
 * the node under the mouse. Each menu item is created with a ClusterFinderCommand name as both of
 * its text arguments and reports to the single ActionListener it is given. This class only decides
 * which menu appears, and the listener carries out the command. Popup triggers are checked on both
 * press and release, and a left double-click on the model root opens the sort menu. The menu item
 * fields are static, so each new listener replaces the references kept by the one before it.
 */
package com.solleren.clusterfinder.gui.corr.clustertree;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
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

public class ClusterTreeMouseListener extends MouseAdapter {

    /**
     * Icons are loaded once per class at 24 pixels. Some are shared: deleteIcon by three items,
     * libraryAppendIcon and goToBinIcon by two each.
     */
    private static final Icon deleteIcon = SwingComponents.loadSizedIcon("delete", 24);
    private static final Icon editIcon = SwingComponents.loadSizedIcon("edit", 24);
    private static final Icon sortByNameIcon = SwingComponents.loadSizedIcon("sortByName", 24);
    private static final Icon sortByAreaIcon = SwingComponents.loadSizedIcon("sortByArea", 24);
    private static final Icon sortByMzIcon = SwingComponents.loadSizedIcon("sortByMz", 24);
    private static final Icon sortByFeatureNumIcon = SwingComponents.loadSizedIcon("sortByFeatureNum", 24);
    private static final Icon sortByClusterNameIcon = SwingComponents.loadSizedIcon("sortByClusterName", 24);
    private static final Icon sortByRtIcon = SwingComponents.loadSizedIcon("sortByRT", 24);
    private static final Icon msAnnotationIcon = SwingComponents.loadSizedIcon("msAnnotation", 24);
    private static final Icon agtQualIcon = SwingComponents.loadSizedIcon("AgtQual", 24);
    private static final Icon lockedIcon = SwingComponents.loadSizedIcon("locked", 24);
    private static final Icon forkIcon = SwingComponents.loadSizedIcon("fork", 24);
    private static final Icon showAllSpectraIcon = SwingComponents.loadSizedIcon("showAllSpectra", 24);
    private static final Icon recalculateCorrelationsIcon = SwingComponents.loadSizedIcon("recalculateCorrelations", 24);
    private static final Icon libraryAppendIcon = SwingComponents.loadSizedIcon("libraryAppend", 24);
    private static final Icon goToBinIcon = SwingComponents.loadSizedIcon("goToBin", 24);
    private static final Icon methodsIcon = SwingComponents.loadSizedIcon("methods", 24);
    private static final Icon newClusterIcon = SwingComponents.loadSizedIcon("newCluster", 24);
    private static final Icon mergeIcon = SwingComponents.loadSizedIcon("merge", 24);

    /**
     * The tree whose row at the mouse point decides which menu opens, and whose model supplies the
     * root and clusters nodes for comparison.
     */
    private ClusterTree treeView;

    /**
     * One menu per kind of node. The root menu holds the sort commands and opens for two different
     * nodes: the clusters node on a popup trigger and the model root on a double-click.
     */
    private JPopupMenu rootPopupMenu;
    private JPopupMenu clusterPopupMenu;
    private JPopupMenu featurePopupMenu;
    private JPopupMenu binPopupMenu;
    private JPopupMenu filePopupMenu;

    /**
     * Static, so every constructor call writes these shared fields again; they end up pointing at
     * the items of the most recently built listener.
     */
    private static JMenuItem deleteClusterMenuItem;
    private static JMenuItem deleteFeatureMenuItem;
    private static JMenuItem removeDataFileMenuItem;
    private static JMenuItem lockMenuItem;
    private static JMenuItem editMenuItem;
    private static JMenuItem sortByAreaMenuItem;
    private static JMenuItem sortByNameMenuItem;

    private static JMenuItem sortByFeatureNumMenuItem;

    private static JMenuItem sortByMzMenuItem;
    private static JMenuItem sortByClusterNameMenuItem;
    private static JMenuItem sortByAgtQualMenuItem;
    private static JMenuItem sortByRtMenuItem;

    private static JMenuItem msAnnotationMenuItem;
    private static JMenuItem agtQualMenuItem;

    private static JMenuItem toggleLockMenuItem;

    private static JMenuItem forkMenuItem;

    private static JMenuItem showAllSpectraMenuItem;
    private static JMenuItem interpretMassDifferencesMenuItem;
    private static JMenuItem addBinToLibraryMenuItem;
    private static JMenuItem goToOriginalBinMenuItem;

    private static JMenuItem goToOriginalBinFromBinMenuItem;

    private static JMenuItem newClusterFromSelectedMenuItem;

    private static JMenuItem mergeClustersMenuItem;

    private static JMenuItem updateLibraryAdductsMenuItem;

    public ClusterTreeMouseListener(ClusterTree tree, ActionListener listener) {
        treeView = tree;
        
        // The root menu holds only the name, retention time and m/z sort commands.
        rootPopupMenu = new JPopupMenu();
        sortByNameMenuItem = SwingComponents.createMenuItemWithCommand(rootPopupMenu, ClusterFinderCommand.SORT_BY_NAME.getName(), listener, ClusterFinderCommand.SORT_BY_NAME.getName());
        sortByNameMenuItem.setIcon(sortByNameIcon);
        sortByRtMenuItem = SwingComponents.createMenuItemWithCommand(rootPopupMenu, ClusterFinderCommand.SORT_BY_RT.getName(), listener, ClusterFinderCommand.SORT_BY_RT.getName());
        sortByRtMenuItem.setIcon(sortByRtIcon);
        sortByMzMenuItem = SwingComponents.createMenuItemWithCommand(rootPopupMenu, ClusterFinderCommand.SORT_BY_MZ.getName(), listener, ClusterFinderCommand.SORT_BY_MZ.getName());
        sortByMzMenuItem.setIcon(sortByMzIcon);
        
        
        clusterPopupMenu = new JPopupMenu();
        deleteClusterMenuItem = SwingComponents.createMenuItemWithCommand(clusterPopupMenu, ClusterFinderCommand.DELETE_CLUSTER_COMMAND.getName(), listener, ClusterFinderCommand.DELETE_CLUSTER_COMMAND.getName());
        deleteClusterMenuItem.setIcon(deleteIcon);
        interpretMassDifferencesMenuItem = SwingComponents.createMenuItemWithCommand(clusterPopupMenu, ClusterFinderCommand.INTERPRET_MASS_DIFFERENCES_FOR_CLUSTER_COMMAND.getName(), listener, ClusterFinderCommand.INTERPRET_MASS_DIFFERENCES_FOR_CLUSTER_COMMAND.getName());
        interpretMassDifferencesMenuItem.setIcon(methodsIcon);
        mergeClustersMenuItem = SwingComponents.createMenuItemWithCommand(clusterPopupMenu, ClusterFinderCommand.MERGE_SELECTED_CLUSTERS_COMMAND.getName(), listener, ClusterFinderCommand.MERGE_SELECTED_CLUSTERS_COMMAND.getName());
        mergeClustersMenuItem.setIcon(mergeIcon);
        
        
        // Shown for identity nodes; setFeaturePopupMenu can later replace it or set it to null.
        featurePopupMenu = new JPopupMenu();
        deleteFeatureMenuItem = SwingComponents.createMenuItemWithCommand(featurePopupMenu, ClusterFinderCommand.DELETE_COMPOUND_FROM_CLUSTER_COMMAND.getName(), listener, ClusterFinderCommand.DELETE_COMPOUND_FROM_CLUSTER_COMMAND.getName());
        deleteFeatureMenuItem.setIcon(deleteIcon);
        addBinToLibraryMenuItem = SwingComponents.createMenuItemWithCommand(featurePopupMenu, ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName(), listener, ClusterFinderCommand.ADD_BIN_TO_LIBRARY_DIALOG.getName());
        addBinToLibraryMenuItem.setIcon(libraryAppendIcon);
        goToOriginalBinMenuItem = SwingComponents.createMenuItemWithCommand(featurePopupMenu, ClusterFinderCommand.GO_TO_ORIGINAL_BIN.getName(), listener, ClusterFinderCommand.GO_TO_ORIGINAL_BIN.getName());
        goToOriginalBinMenuItem.setIcon(goToBinIcon);
        newClusterFromSelectedMenuItem = SwingComponents.createMenuItemWithCommand(featurePopupMenu, ClusterFinderCommand.NEW_CLUSTER_FROM_SELECTED_IDS_COMMAND.getName(), listener, ClusterFinderCommand.NEW_CLUSTER_FROM_SELECTED_IDS_COMMAND.getName());
        newClusterFromSelectedMenuItem.setIcon(newClusterIcon);
        updateLibraryAdductsMenuItem = SwingComponents.createMenuItemWithCommand(featurePopupMenu, ClusterFinderCommand.UPDATE_LIBRARY_ADDUCTS_FROM_CLUSTER.getName(), listener, ClusterFinderCommand.UPDATE_LIBRARY_ADDUCTS_FROM_CLUSTER.getName());
        updateLibraryAdductsMenuItem.setIcon(libraryAppendIcon);
        
        binPopupMenu = new JPopupMenu();
        // Uses the same GO_TO_ORIGINAL_BIN command as the feature menu, so the listener gets one
        // command name from either kind of node.
        goToOriginalBinFromBinMenuItem = SwingComponents.createMenuItemWithCommand(binPopupMenu, ClusterFinderCommand.GO_TO_ORIGINAL_BIN.getName(), listener, ClusterFinderCommand.GO_TO_ORIGINAL_BIN.getName());
        goToOriginalBinFromBinMenuItem.setIcon(goToBinIcon);
        
        filePopupMenu = new JPopupMenu();
        removeDataFileMenuItem = SwingComponents.createMenuItemWithCommand(filePopupMenu, ClusterFinderCommand.REMOVE_DATA_FILE.getName(), listener, ClusterFinderCommand.REMOVE_DATA_FILE.getName());
        removeDataFileMenuItem.setIcon(deleteIcon);
    }

    /**
     * Replaces the menu built in the constructor. Passing null stops any menu opening on identity
     * nodes, because showPopupMenu checks this field for null.
     */
    public void setFeaturePopupMenu(JPopupMenu menu) {
        featurePopupMenu = menu;
    }

    // Double-click on the tree root opens the sort menu.
    private void showRootPopupMenu(MouseEvent e) {
        // JTree returns null when the point is not over any row, so a click on empty space opens
        // nothing.
        TreePath treePath = treeView.getPathForLocation(e.getX(), e.getY());
        if (treePath == null) {
            return;
        }
        // Assumes the model builds its tree from DefaultMutableTreeNode; any other node class
        // would make this cast throw ClassCastException.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        Object userObject = selectedNode.getUserObject();

        if (userObject instanceof MsFeatureCluster) {
        }
        if (userObject instanceof MsFeature) {
        }
        // Compared with the model root, not the clusters node, so this double-click path and the
        // right-click path open the sort menu on different nodes.
        if (selectedNode.equals(treeView.getClusterModel().getRoot())) {
            rootPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }

    }

    /**
     * Chooses the menu from the type of the user object under the mouse. Each test is a separate
     * if rather than else-if, so every test is evaluated on each call.
     */
    private void showPopupMenu(MouseEvent e) {

        TreePath treePath = treeView.getPathForLocation(e.getX(), e.getY());
        if (treePath == null) {
            return;
        }
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        Object userObject = selectedNode.getUserObject();

        if (userObject instanceof MsFeatureCluster) {
            clusterPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        // The null check covers setFeaturePopupMenu(null); in that case identity nodes get no
        // menu.
        if (userObject instanceof MsFeatureIdentity && featurePopupMenu != null) {
            featurePopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        if (userObject instanceof IROAFeature && binPopupMenu != null) {
            binPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        if (userObject instanceof DataFile) {
            filePopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        // Matched by node identity with the model's clusters node rather than by user object type.
        if (selectedNode.equals(treeView.getClusterModel().getClustersNode())) {
            rootPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }

    }

    /**
     * Both checks run on every press. The second press of a left double-click has click count 2
     * and button 1 (BUTTON1), so it reaches showRootPopupMenu whether or not it is also a popup
     * trigger.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }

        if (e.getClickCount() == 2 && e.getButton() == 1) {
            showRootPopupMenu(e);
        }
    }

    /**
     * Swing reports the popup trigger on press on some platforms and on release on others, so it
     * is checked here too. There is no double-click check on release, so the root menu only opens
     * on press.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

}
