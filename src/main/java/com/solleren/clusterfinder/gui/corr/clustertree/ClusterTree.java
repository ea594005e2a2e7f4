package com.solleren.clusterfinder.gui.corr.clustertree;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureClusterComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.MsClusterGrouping;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ClusterTree extends JTree implements ActionListener
{
    private static final long serialVersionUID = 3920348848899169693L;
    private ClusterTreeModel treeModel;
    private ClusterTreeRenderer renderer;
    private ClusterTreeMouseListener mouseHandler;
    private ClusterTreeCellEditor cellEditor;
    private SortProperty sortByProperty;
    private SortDirection sortDirection;
    private MsClusterGrouping clusterGrouping;
    private boolean treeExpanded;

    public ClusterTree(ActionListener listener)
    {
        this.setDragEnabled(false);
        this.setEditable(false);

        treeModel = new ClusterTreeModel();
        setModel(treeModel);

        // A row height of 0 lets each row take the height the renderer asks for, instead of a
        // fixed height.
        setRowHeight(0);

        renderer = new ClusterTreeRenderer();
        this.setCellRenderer(renderer);

        mouseHandler = new ClusterTreeMouseListener(this, listener);
        this.addMouseListener(mouseHandler);

        this.getSelectionModel().setSelectionMode(
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        this.setRootVisible(true);
        this.setShowsRootHandles(false);
        sortByProperty = SortProperty.RT;
        sortDirection = SortDirection.ASC;
        clusterGrouping = MsClusterGrouping.BY_DATA_FILE;
        // The model grouping is set to match the default field, so the two agree from the start.
        this.treeModel.setGrouping(this.clusterGrouping);
        this.treeExpanded = false;
    }

    public void setPopupMenu(final JPopupMenu menu)
    {
        this.mouseHandler.setFeaturePopupMenu(menu);
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        final String actionCommand = event.getActionCommand();

        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_AREA.getName()))
        {
            this.sortBy(SortProperty.Area, SortDirection.DESC);
        }
        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_MZ.getName()))
        {
            this.sortBy(SortProperty.MZ, SortDirection.ASC);
        }
        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_FNUM.getName()))
        {
            this.sortBy(SortProperty.featureCount, SortDirection.DESC);
        }

        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_NAME.getName()))
        {
            this.sortBy(SortProperty.Name, SortDirection.ASC);
        }

        if (actionCommand.equals(ClusterFinderCommand.SORT_BY_RT.getName()))
        {
            this.sortBy(SortProperty.RT, SortDirection.ASC);
        }
    }

    /**
     * Expands the cluster in the tree
     *
     * @param cluster MsFeatureCluster to expand in the tree view
     */
    public void expandCluster(final MsFeatureCluster cluster)
    {
        // Scans only visible rows, so a cluster under a collapsed parent is not found and nothing
        // is expanded.
        for (int nRow = 0; nRow < this.getRowCount(); nRow++)
        {
            final TreePath path = this.getPathForRow(nRow);
            // Rows whose node is not a DefaultMutableTreeNode are skipped before the cast below.
            if (!(path.getLastPathComponent() instanceof DefaultMutableTreeNode))
            {
                continue;
            }

            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            final Object uo = node.getUserObject();

            // Compares with equals() on the node's user object; a node with a null user object
            // would throw here. Only the first matching row is expanded.
            if (uo.equals(cluster))
            {
                this.expandRow(nRow);
                break;
            }
        }
    }

    /**
     * Expands the "Clusters Node" in the tree
     */
    public void expandClustersNode()
    {
        // search for the "Clusters" node
        for (int nRow = 0; nRow < this.getRowCount(); nRow++)
        {
            final TreePath path = this.getPathForRow(nRow);
            final Object node = path.getLastPathComponent();
            final String strValue = node.toString();
            // Matches the node by its displayed text, so renaming the "Clusters" label breaks this
            // lookup. Only visible rows are searched.
            if (strValue.equals("Clusters"))
            {
                this.expandRow(nRow);
                break;
            }
        }
    }

    /**
     * Restores the default expansion to the cluster tree.
     *
     */
    public void restoreDefaultExpansion()
    {
        // Collapse all rows and then expand as necessary.
        for (int nRow = this.getRowCount() - 1; nRow >= 2; nRow--)
        {
            this.collapseRow(nRow);
        }

        // expand the root node and its direct children
        DefaultMutableTreeNode node = this.treeModel
                .getFirstNode();

        // Walks every node in preorder from the model's first node and expands only levels 0 and
        // 1, i.e. the root and its direct children; deeper nodes stay collapsed after the loop
        // above.
        while (node != null)
        {
            if (node.getLevel() <= 1)
            {
                final TreePath path = new TreePath(node.getPath());
                this.expandPath(path);
            }
            node = node.getNextNode();
        }
        // Records that the tree is in the default layout, so later re-sorts and setClusters
        // restore this layout instead of expanding everything.
        this.treeExpanded = false;
    }

    public void expandAll()
    {
        // getRowCount() is re-read on each pass, so rows revealed by expanding a row are also
        // visited and expanded, giving a full expansion in one pass.
        for (int nRow = 0; nRow < this.getRowCount(); nRow++)
        {
            this.expandRow(nRow);
        }
        // Records the fully expanded state; setClusters, resortClusters and sortBy read this flag
        // to decide which layout to rebuild after repopulating.
        this.treeExpanded = true;
    }

    public MsFeatureCluster getSelectedCluster()
    {
        final DefaultMutableTreeNode node = this.getSelectedNode();
        final MsFeatureCluster cluster = this.treeModel
                .getClusterForNode(node);
        return cluster;
    }

    /**
     * Find a specific cluster node in the cluster tree.
     *
     * @param obj Object to find in the tree
     *
     * @return Cluster that the given object belongs to
     */

    public MsFeatureCluster findCluster(final Object obj)
    {
        final MsFeatureCluster cluster = this.treeModel.findClusterByObject(obj);
        return cluster;
    }

    /**
     * Returns the user object of the currently selected item in the tree.
     *
     * @return Object currently selected
     */

    public Object getSelectedUserObject()
    {
        // With discontiguous selection allowed, the smallest selected row is treated as "the"
        // selection, so the topmost selected node wins.
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
            return null;

        Arrays.sort(rows);
        final TreePath path = this.getPathForRow(rows[0]);
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                .getLastPathComponent();
        return node.getUserObject();
    }

    /**
     * Returns the current selected node in the tree.
     *
     * @return Current selected node
     */
    public DefaultMutableTreeNode getSelectedNode()
    {
        // Same rule as getSelectedUserObject: with several rows selected, the topmost row's node
        // is returned. Returns null when nothing is selected.
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
            return null;

        Arrays.sort(rows);
        final TreePath path = this.getPathForRow(rows[0]);
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                .getLastPathComponent();
        return node;
    }

    /**
     * Returns the cluster model for the cluster tree.
     */

    public ClusterTreeModel getClusterModel()
    {
        return this.treeModel;
    }

    /**
     * Returns an array of all selected MsFeatureClusters in the cluster tree.
     *
     *@return Array of selected clusters
     */

    public MsFeatureCluster[] getSelectedClusters()
    {
        final ArrayList<MsFeatureCluster> clusters = new ArrayList<MsFeatureCluster>();
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
        {
            // An empty selection yields an empty array, never null.
            return new MsFeatureCluster[0];
        }
        // Sorting keeps the returned clusters in display order from top to bottom.
        Arrays.sort(rows);
        // loop through selected rows and add clusters to the list
        for (final int nRow : rows)
        {
            final TreePath path = this.getPathForRow(nRow);
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            final Object uo = node.getUserObject();
            if (uo instanceof MsFeatureCluster)
            {
                clusters.add((MsFeatureCluster) uo);
            }
        }
        // return array of clusters
        final MsFeatureCluster[] clusterArray = clusters
                .toArray(new MsFeatureCluster[clusters.size()]);
        return clusterArray;
    }

    /**
     * Returns the set of clusters that contain the selected identities in the cluster tree.
     *
     *@return Set of parent clusters of the selected identities
     */

    public Collection<MsFeatureCluster> getSelectedParentClusters()
    {
        HashSet<MsFeatureCluster> parents = new HashSet<>();
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
        {
            return parents;
        }
        Arrays.sort(rows);
        // loop through selected rows and add the parent clusters of identities to the set
        for (final int nRow : rows)
        {
            final TreePath path = this.getPathForRow(nRow);
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            final Object uo = node.getUserObject();
            // Only identity nodes contribute; their direct parent is added when it holds a
            // cluster. The set drops duplicates when several identities of one cluster are
            // selected.
            if (uo instanceof MsFeatureIdentity)
            {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                if (parent.getUserObject() instanceof MsFeatureCluster)
                {
                    parents.add((MsFeatureCluster) parent.getUserObject());
                }
            }
        }
        return parents;
    }

    /**
     * Returns an array list of all selected MsFeatures in the cluster tree.
     *
     * @return Array of selected MsFeatures
     */

    public Collection<MsFeature> getSelectedFeatures()
    {
        // Returns an empty list, never null, when nothing is selected. Only nodes whose user
        // object is an MsFeature are collected.
        final ArrayList<MsFeature> features = new ArrayList<MsFeature>();
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
            return features;

        // loop through the selected rows and add features to the list
        Arrays.sort(rows);
        for (final int nRow : rows)
        {
            final TreePath path = this.getPathForRow(nRow);
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            final Object uo = node.getUserObject();
            if (uo instanceof MsFeature)
            {
                features.add((MsFeature) uo);
            }
        }
        return features;
    }

    /**
     * Returns a collection of all selected identities in the cluster tree.
     *
     *@return a collection of all selected identities.
     */

    public Collection<MsFeatureIdentity> getSelectedIdentities()
    {
        // Returns an empty list, never null, when nothing is selected; non-identity rows are
        // skipped.
        final ArrayList<MsFeatureIdentity> identities = new ArrayList<MsFeatureIdentity>();
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
            return identities;

        Arrays.sort(rows);
        // loop through the selected rows and return only identities
        for (final int nRow : rows)
        {
            final TreePath path = this.getPathForRow(nRow);
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            final Object uo = node.getUserObject();
            if (uo instanceof MsFeatureIdentity)
            {
                identities.add((MsFeatureIdentity) uo);
            }
        }
        return identities;
    }

    /***
     * return the sort property used to sort the clusters in the tree
     */
    public SortProperty getSortProperty()
    {
        return sortByProperty;
    }

    public SortDirection getSortDirection()
    {
        return sortDirection;
    }

    /**
     * Used to manually add clusters to the cluster model. This method is intended to perform all actions necessary to set
     * the provided clusters as the current cluster collection. ie. sorting or other methods should not be necessary
     *
     * These operations are always performed on the Swing event dispatch thread. We use invokeAndWait to call them on
     * that thread.
     *
     * @param clusterCollection Collection of clusters to set the cluster model to
     */
    public void setClusters(final Collection<MsFeatureCluster> clusterCollection)
    {
        // we need to perform all operations on the UIThread...
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The clusters are cleared first, then re-added one by one in the current sort
                // order, so the model order matches the comparator order.
                ClusterTree.this.getClusterModel().clearClusters();
                final MsFeatureCluster[] clusters = clusterCollection
                        .toArray(new MsFeatureCluster[clusterCollection
                                .size()]);
                Arrays.sort(
                        clusters,
                        new MsFeatureClusterComparator(
                                ClusterTree.this.sortByProperty,
                                ClusterTree.this.sortDirection));
                for (final MsFeatureCluster cluster : clusters)
                {
                    ClusterTree.this.getClusterModel().addCluster(cluster);
                }

                // The "Clusters" node is expanded before the saved expansion state is reapplied,
                // so the new clusters are visible rows.
                ClusterTree.this.expandClustersNode();
                if (ClusterTree.this.treeExpanded)
                {
                    ClusterTree.this.expandAll();
                }
                else
                {
                    ClusterTree.this.restoreDefaultExpansion();
                }
            }
        };
        try
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                runnable.run();
            }
            else
            {
                // Blocks the calling thread until the model is rebuilt, so callers see the new
                // clusters on return.
                SwingUtilities.invokeAndWait(runnable);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first selected node from the cluster tree.
     *
     */
    public void removeSelectedNode()
    {
        // Only the topmost selected node is removed; any other selected rows stay in the tree.
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
            return;

        Arrays.sort(rows);
        final TreePath selectedPath = this.getPathForRow(rows[0]);
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath
                .getLastPathComponent();
        this.treeModel.removeNodeFromParent(node);
    }

    /**
     * Removes a feature from the Cluster Tree.
     *
     * @param feat MsFeature that will be removed
     */
    public void removeFeature(final MsFeature feat)
    {
        final TreePath path = this.findPath(feat);
        if (path != null)
        {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            this.treeModel.removeNodeFromParent(node);
        }
    }

    /**
     * Removes a cluster from the cluster tree.
     *
     * @param cluster MsFeatureCluster to remove from the cluster tree
     */
    public void removeCluster(final MsFeatureCluster cluster)
    {
        final TreePath path = this.findPath(cluster);
        if (path != null)
        {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            this.treeModel.removeNodeFromParent(node);
        }
    }

    /**
     * Remove an object from the cluster tree.
     *
     * @param obj Object whose node will be removed
     */
    public void removeObjectNode(final Object obj)
    {
        final TreePath path = this.findPath(obj);
        if (path != null)
        {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            this.treeModel.removeNodeFromParent(node);
        }
    }

    /**
     * Removes all selected nodes from the cluster tree.
     */
    public void removeSelectedNodes()
    {
        final int[] rows = this.getSelectionRows();
        if ((rows == null) || (rows.length == 0))
            return;

        // Rows are sorted ascending so the node array below is filled in top-to-bottom display
        // order.
        Arrays.sort(rows);
        // collect the nodes first, since removing a node shifts the rows below it
        final DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[rows.length];
        // Nodes are resolved before any removal: each removal shifts the row numbers of everything
        // below it, so reading rows[] during removal would hit the wrong nodes.
        for (int nRow = 0; nRow < rows.length; nRow++)
        {
            final TreePath path = this.getPathForRow(rows[nRow]);
            nodes[nRow] = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
        }
        for (final DefaultMutableTreeNode node : nodes)
        {
            this.treeModel.removeNodeFromParent(node);
        }
    }

    /**
     * Removes all nodes from the cluster tree.
     */
    public void clearTree()
    {
        this.treeModel.clear();
    }

    /**
     * Performs the current sort operation to re-order the clusters.
     *
     */
    public void resortClusters()
    {
        // The current clusters are read before clearClusters() so they can be re-added in the new
        // order.
        final MsFeatureCluster[] clusters = this.treeModel.getClusters();
        Arrays.sort(clusters, new MsFeatureClusterComparator(
                this.sortByProperty, this.sortDirection));
        this.treeModel.clearClusters();

        for (final MsFeatureCluster cluster : clusters)
        {
            this.treeModel.addCluster(cluster);
        }

        this.expandClustersNode();
        if (this.treeExpanded)
        {
            this.expandAll();
        }
        else
        {
            this.restoreDefaultExpansion();
        }
    }

    /**
     * Select cluster in the tree
     *
     * @param cluster MsFeatureCluster to select in the cluster tree
     */

    public void selectCluster(final MsFeatureCluster cluster)
    {
        final TreePath path = this.findPath(cluster);
        if (path != null)
        {
            this.setSelectionPath(path);
            this.scrollPathToVisible(path);
        }
    }

    /***
     * set the sort property used to sort the clusters in the tree
     */
    public void setSortProperty(final SortProperty property)
    {
        this.sortByProperty = property;
    }

    public void setSortDirection(final SortDirection dir)
    {
        this.sortDirection = dir;
    }

    /**
     * Sorts the cluster model by a particular property (field) and sort direction. These clusters are sorted before
     * addition to the cluster tree.
     *
     * @param property Sort property being used
     * @param direction Sort direction - ascending or descending
     */
    public void sortBy(final SortProperty property, final SortDirection direction)
    {
        this.sortByProperty = property;
        this.sortDirection = direction;
        // The sort settings are stored first so later setClusters and resortClusters calls reuse
        // the same order.
        final MsFeatureCluster[] clusters = this.treeModel.getClusters();
        Arrays.sort(clusters, new MsFeatureClusterComparator(property,
                direction));
        // Unlike resortClusters, this calls clear() rather than clearClusters() before re-adding
        // the sorted clusters.
        this.treeModel.clear();

        for (final MsFeatureCluster cluster : clusters)
        {
            this.treeModel.addCluster(cluster);
        }

        this.expandClustersNode();
        if (this.treeExpanded)
        {
            this.expandAll();
        }
        else
        {
            this.restoreDefaultExpansion();
        }
    }

    /**
     * Refreshes the tree.
     *
     * @param obj Object in the tree to refresh
     */
    public void refreshNode(final Object obj)
    {
        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) this.treeModel
                .getRoot();

        // Depth-first walk of the whole tree; every node whose user object equals obj is
        // refreshed, not just the first.
        for (final Enumeration<?> enumClNodes = rootNode
                .depthFirstEnumeration(); enumClNodes.hasMoreElements();)
        {
            final DefaultMutableTreeNode clusterNode = (DefaultMutableTreeNode) enumClNodes
                    .nextElement();
            if (clusterNode.getUserObject().equals(obj))
            {
                this.getClusterModel().nodeChanged(clusterNode);
            }
        }
    }

    /**
     * Returns the path of the node that contains the given feature.
     *
     * @param feature the feature to look for
     *
     * @return Path to the parent node of the feature, or null if the feature is not found
     */
    public TreePath getFeatureClusterPath(final MsFeature feature)
    {
        // Searches only beneath the clusters node and returns the parent path of the first node
        // equal to the feature, or null when none matches.
        for (final Enumeration<?> clusterEnum = this.treeModel.clustersNode
                .depthFirstEnumeration(); clusterEnum.hasMoreElements();)
        {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) clusterEnum
                    .nextElement();
            if (node.getUserObject().equals(feature))
            {
                final DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                return new TreePath(parent.getPath());
            }
        }
        return null;
    }

    private void initEmptyHook()
    {

    }

    private void initEmptyHookTwo()
    {

    }

    /**
     * Toggles the locked state of all selected clusters in the tree.
     *
     */
    private void toggleLockSelectedClusters()
    {
        // Each selected cluster's lock flag is flipped on its own, so a mixed selection stays
        // mixed but inverted.
        final MsFeatureCluster[] selectedClusters = this.getSelectedClusters();
        for (final MsFeatureCluster cluster : selectedClusters)
        {
            cluster.setLocked(!cluster.isLocked());
        }
    }

    /**
     * Find a specific node in the cluster tree.
     *
     * @param obj Object of interest
     *
     * @return Path to the specified object
     */

    private TreePath findPath(final Object obj)
    {
        // Walks the whole tree depth-first, children before their parents, and returns the first
        // equals() match. A node with a null user object would throw here.
        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) this.treeModel
                .getRoot();

        for (final Enumeration<?> enumClNodes = rootNode
                .depthFirstEnumeration(); enumClNodes.hasMoreElements();)
        {
            final DefaultMutableTreeNode clusterNode = (DefaultMutableTreeNode) enumClNodes
                    .nextElement();
            if (clusterNode.getUserObject().equals(obj))
            {
                return new TreePath(clusterNode.getPath());
            }
        }
        return null;

    }

    /**
     * The grouping is stored here and also passed to the model, so the two stay in step.
     */
    public void setClusterGrouping(final MsClusterGrouping groupFunction)
    {
        this.clusterGrouping = groupFunction;
        this.treeModel.setGrouping(groupFunction);
    }

    public void revealNode(final Object node)
    {
        final TreePath path = this.findPath(node);
        if (path == null)
            return;
        // The node is scrolled into view before it is selected; when obj is not in the tree,
        // nothing changes.
        this.scrollPathToVisible(path);
        this.setSelectionPath(path);
    }

    /**
     * Returns the cluster tree model.
     */
    @Override
    public TreeModel getModel()
    {
        return this.getClusterModel();
    }

}
