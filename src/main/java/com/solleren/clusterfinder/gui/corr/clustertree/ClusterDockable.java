/*
 * Shows the cluster tree in a dockable panel that cannot be closed, inside a scroll pane, and
 * gives the rest of the application one object to work with. Each method after the constructor
 * forwards to the wrapped ClusterTree or to its ClusterTreeModel. The tree therefore owns all
 * selection, expansion, sorting, grouping and node state, and the dockable keeps only its
 * reference. The constructor hands the controller to the tree and registers the selection listener
 * before the tree goes into the scroll pane.
 */
package com.solleren.clusterfinder.gui.corr.clustertree;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.MsClusterGrouping;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ClusterDockable extends DefaultSingleCDockable {
    
    /**
     * Created once in the constructor and never replaced, so every forwarded call reaches the same
     * tree.
     */
    private ClusterTree tree;
    /**
     * Loaded once per class at 16 pixels and shared by every instance as the dockable's icon.
     */
    private static final Icon clusterIcon = SwingComponents.loadSizedIcon("cluster", 16);
    
    public ClusterDockable(String title, ActionListener controller, TreeSelectionListener treeSelect) {
        // The title is passed both as the dockable's id and as its visible title. Content is null
        // here and is added below, and the permissions allow minimizing, maximizing and stacking.
        super(title, clusterIcon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        tree = new ClusterTree(controller);
        tree.addTreeSelectionListener(treeSelect);
        JScrollPane scrollPane = new JScrollPane(tree);
        // Fills the content area that the superclass call left empty, so the tree scrolls when it
        // grows past the panel.
        this.add(scrollPane);

    }
    
    public void selectObject(Object userObject) {
        tree.revealNode(userObject);

    }
    
    public ClusterTree getTree() {
        return tree;
    }
    
    public void selectCluster(MsFeatureCluster cluster) {
        tree.expandCluster(cluster);
    }
    
    public void expandAll() {
        tree.expandClustersNode();
    }
    
    public void collapseAll() {
        tree.restoreDefaultExpansion();
    }
    
    public void refresh() {
        tree.expandAll();
    }
    
    public Object getSelectedObject() {
        return tree.getSelectedUserObject();
        
    }
    
    /**
     * Returns the same value as getSelection, which is the tree's selected cluster.
     */
    public Object getSelectedNode() {
        return tree.getSelectedCluster();
    }
    
    public MsFeatureCluster findCluster(Object object) {
        return tree.findCluster(object);
    }

    public Object getSelection() {
        return tree.getSelectedCluster();
    }
    
    public ClusterTreeModel getTreeModel() {
        return tree.getClusterModel();
    }

      /**
       * An array of all selected clusters, unlike getSelectedNode and getSelection, which return a
       * single cluster.
       */
      public MsFeatureCluster[] getClusters() {
        return tree.getSelectedClusters();
    }

    public Collection<MsFeature> getFeatures() {
        return tree.getSelectedFeatures();
    }

    public Collection<MsFeatureIdentity> getIdentities() {
        return tree.getSelectedIdentities();
    }

    /**
     * Returns the clusters that contain the current selection, as the tree's
     * getSelectedParentClusters reports them.
     */
    public Collection<MsFeatureCluster> getClusterList() {
        return tree.getSelectedParentClusters();
    }
    
    public SortProperty getSortProperty() {
        return tree.getSortProperty();
    }

    public SortDirection getSortDirection() {
        return tree.getSortDirection();
    }

    /**
     * The collection is handed to the tree unchanged.
     */
    public void setClusters(Collection<MsFeatureCluster> oldClustersToSelect) {
        tree.setClusters(oldClustersToSelect);
    }

    public void selectItem(Object obj) {
        tree.removeObjectNode(obj);
    }

    public void reset() {
        tree.removeSelectedNode();
    }
    
    public void removeFeature(MsFeature feature) {
        tree.removeFeature(feature);
    }
    
    public void removeCluster(MsFeatureCluster cluster) {
        tree.removeCluster(cluster);
    }
    
    public void expandSelected() {
        tree.removeSelectedNodes();
    }
    
    public void collapseSelected() {
        tree.clearTree();
    }
    
    public void refreshSelected() {
        tree.resortClusters();
    }

    public void addCluster(MsFeatureCluster cluster) {
        tree.selectCluster(cluster);
    }

    public void sortBy(SortProperty rt) {
        tree.setSortProperty(rt);
    }
    
    public void setSortDirection(SortDirection direction) {
        tree.setSortDirection(direction);
    }

    /**
     * Sets property and direction in one call to the tree, while sortBy and setSortDirection each
     * set only one of them.
     */
    public void sort(SortProperty sortProperty, SortDirection sortDirection) {
        tree.sortBy(sortProperty, sortDirection);
    }

    /**
     * The grouping is set first so that the sortBy call that follows runs with the new grouping
     * already in place.
     */
    public void groupAndSort(SortProperty rt, SortDirection sortDirection, MsClusterGrouping clusterGrouping) {
        tree.setClusterGrouping(clusterGrouping);
        tree.sortBy(rt, sortDirection);
    }

    public void removeItem(Object obj) {
       tree.refreshNode(obj);
    }

    /**
     * Returns whatever path the tree reports for the feature's cluster, which callers can pass to
     * selectPath.
     */
    public TreePath getPathForFeature(MsFeature feature) {
        return tree.getFeatureClusterPath(feature);
    }

    /**
     * The path is selected first and then scrolled into view; JTree's scrollPathToVisible also
     * expands the path's parents so the last node can be shown.
     */
    public void selectPath(TreePath path) {
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    public void clearSelection() {
        tree.clearSelection();
    }

   /**
    * Asks the model directly, bypassing the tree, and returns every node it holds for the bin.
    */
   public List<DefaultMutableTreeNode> getNodesForBin(IROAFeatureBin b) {
       return tree.getClusterModel().getNodesForBin(b);
    }

    public DefaultMutableTreeNode getNodeForIdentity(MsFeatureCluster cluster, MsFeatureIdentity feature) {
        return tree.getClusterModel().getNodeForIdentity(cluster, feature);
    }

    /**
     * Inserts straight through the model, so the tree's own sort and grouping methods are not
     * involved.
     */
    public void insertNode(Object clusterNode, Object featureIdentity) {
        tree.getClusterModel().insertNode(clusterNode, featureIdentity);
    }

}
