/*
 * Dockable panel that wraps a FeatureTree in a scroll pane and keeps the current sort property,
 * sort direction and grouping, starting at retention time, ascending, grouped by library feature.
 * setFeatures, sortBy and regroup pass these settings to the tree and then expand the root or the
 * group node that fits the grouping. The tree rebuild and setNodeExpanded are both queued with
 * invokeLater. Called from one thread, each expansion therefore runs after the rebuild it follows.
 */
package com.solleren.clusterfinder.gui.mlsreview.tree;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.mlsreview.MlsDataReviewPanel;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * GUI elements inherit from CDockable so they can be docked
 */

public class FeatureTreePanel extends DefaultSingleCDockable {

    private static final Icon TREE_ICON = SwingComponents.loadSizedIcon("doe-tree", 16);

    private JScrollPane scrollPane;

    private FeatureTree tree;

    private SortProperty sortProperty;

    private SortDirection sortDirection;

    private GroupBy treeGrouping;

    private FeatureTreeModel treeModel;

    /**
     * Create the panel.
     */
    public FeatureTreePanel(MlsDataReviewPanel actionListener) {
        super("Data tree", TREE_ICON, "Data tree", null,
                DefaultCDockable.Permissions.MIN_MAX_STACK);

        setCloseable(false);

        setLayout(new BorderLayout(0, 0));

        tree = new FeatureTree(actionListener);

        // The model is taken from the tree, so lookups and expansion paths refer to the same nodes
        // the tree shows.
        treeModel = (FeatureTreeModel) tree.getModel();

        scrollPane = new JScrollPane(tree);

        add(scrollPane, BorderLayout.CENTER);

        treeGrouping = GroupBy.BY_LIBRARY_FEATURE;

        sortProperty = SortProperty.RT;

        sortDirection = SortDirection.ASC;


    }

    public void selectFeatures(Collection<LibraryMsFeature> features) {

        // Each feature must already have a node in the model, because getNode returns null
        // otherwise and getPath would then throw NullPointerException.
        List<TreePath> collectPaths = features.stream().map(lib -> new TreePath(treeModel.getNode(lib).getPath())).collect(Collectors.toList());

        TreePath[] paths = collectPaths.toArray(new TreePath[collectPaths.size()]);

        tree.setSelectionPaths(paths);

        // The view scrolls only when exactly one feature is selected; with several, it stays where
        // it is.
        if (paths.length == 1) {
            tree.scrollPathToVisible(paths[0]);
        }
    }

    public void addTreeSelectionListener(TreeSelectionListener treeSelectionListener) {
        tree.addTreeSelectionListener(treeSelectionListener);


    }

    public void setFeatures(Collection<LibraryMsFeature> features) {

        tree.setFeatures(features, sortProperty, sortDirection, treeGrouping);

        setNodeExpanded(treeModel.getRootNode(), true);

        if (treeGrouping.equals(GroupBy.BY_LIBRARY_FEATURE)) {
            setNodeExpanded(treeModel.getLibraryFeaturesNode(), true);
        }

        if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
            setNodeExpanded(treeModel.getDataFilesNode(), true);
        }


    }

    public void clearFeatures() {
        tree.clearFeatures();

    }


    /**
     * The settings are stored first so that a later resort or regroup reuses them, then the tree
     * is rebuilt from the features it already holds.
     */
    public void sortBy(SortProperty sortProperty, SortDirection sortDirection) {

        this.sortProperty = sortProperty;
        this.sortDirection = sortDirection;

        tree.resort(sortProperty, sortDirection, treeGrouping);

        if (treeGrouping.equals(GroupBy.BY_LIBRARY_FEATURE)) {
            setNodeExpanded(treeModel.getLibraryFeaturesNode(), true);
        }

        if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
            setNodeExpanded(treeModel.getDataFilesNode(), true);
        }


    }

    public void sortByProperty(SortProperty sortProperty) {
        // The direction resets to ascending, whatever it was before.
        sortBy(sortProperty, SortDirection.ASC);

    }

    public void resort() {
        sortBy(sortProperty, sortDirection);
    }

    public GroupBy getTreeGrouping() {
        return treeGrouping;
    }

    public void setTreeGrouping(GroupBy treeGrouping) {
        // This only stores the grouping; it takes effect on the next setFeatures or sortBy, while
        // regroup also rebuilds.
        this.treeGrouping = treeGrouping;
    }

    public void setExpanded(boolean expand) {

        if (expand) {
            // getRowCount is read again on each pass, so rows revealed by expanding a row are
            // visited as well, and the whole tree opens.
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }

        } else {
            // keep the first two rows open while collapsing everything below them
            for (int row = tree.getRowCount() - 1; row >= 2; row--) {
                // Going from the last row upwards means collapsing a row never shifts the indices
                // of rows still to be visited.
                tree.collapseRow(row);
            }

            // The root and the group node for the grouping are expanded again after the collapse
            // loop.
            setNodeExpanded(treeModel.getRootNode(), true);
            if (treeGrouping.equals(GroupBy.BY_SPECTRUM_BIN)) {
                setNodeExpanded(treeModel.getLibraryFeaturesNode(), true);
            }

            if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
                setNodeExpanded(treeModel.getDataFilesNode(), true);
            }

        }
    }

    /**
     * Null nodes are ignored. The path comes from the model's getPathToRoot, so the node must be
     * attached under the root when the queued task runs for the expansion to show.
     */
    private void setNodeExpanded(final TreeNode node, final boolean expand) {
        if (node == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                TreePath tp = new TreePath(treeModel.getPathToRoot(node));
                if (expand) {
                    tree.expandPath(tp);
                } else {
                    tree.collapsePath(tp);
                }
            }
        });
    }

    public void regroup(GroupBy groupBySelection) {

        this.treeGrouping = groupBySelection;

        // resort rebuilds with the stored sort property and direction, so only the grouping
        // changes.
        resort();


    }

}
