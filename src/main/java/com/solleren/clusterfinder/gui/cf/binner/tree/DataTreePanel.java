/*
 * Shows a set of bins in a scrollable tree inside a dockable panel, with a toolbar of button
 * actions whose commands go to the bin selection handler. The refresh methods copy the sort and
 * grouping from a TreeViewSettings into fields, have the tree reload, and then expand the root and
 * the top node for the current grouping. refreshView later reuses those stored fields to regroup
 * the bins already in the model. Selection, scrolling and node expansion are posted to the Swing
 * event thread with invokeLater, so they run after the reload's own work. Several buttons swap
 * their command, text and icon after each use, so one button switches back and forth between two
 * commands.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.TandemMassSpectrumCollection;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DiscoverySearchResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.gui.cf.binner.BinSelectionHandler;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.tree.BaseTreeModel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DataTreePanel extends DefaultSingleCDockable {

    //========================================================================================================================================
    private static final Icon treeIcon = SwingComponents.loadSizedIcon("doe-tree", 16);
    private JScrollPane scrollPane;
    /**
     * Created once in the constructor; its model is used as a BinTreeModel throughout, and the
     * panel never replaces it.
     */
    private BinTree tree;

    //========================================================================================================================================
    //==    Tree and data settings
    //========================================================================================================================================
    private SortProperty sortProperty;
    private SortDirection sortDirection;
    /**
     * Chooses which top node gets expanded after a reload (bins node or data files node), and
     * which command the grouping button offers.
     */
    private GroupBy treeGrouping;

    //========================================================================================================================================
    private BinTreeModel treeModel;
    /**
     * Receives every button command as the actions' listener, and supplies the initial tree state
     * and the search type.
     */
    private BinSelectionHandler binner;
    //========================================================================================================================================
    //==    Actions
    //========================================================================================================================================
    private static final Icon binsAndOrphansIcon = SwingComponents.loadSizedIcon("showBinsAndOrphans", 16);
    private static final Icon iroaIcon = SwingComponents.loadSizedIcon("IROAIcon", 16);
    private static final Icon orphanBinsIcon = SwingComponents.loadSizedIcon("orphanBins", 16);
    private static final Icon orphanC12Icon = SwingComponents.loadSizedIcon("orphanC12", 16);
    private static final Icon expandIcon = SwingComponents.loadSizedIcon("expandTree", 16);
    private static final Icon collapseIcon = SwingComponents.loadSizedIcon("collapseTree", 16);
    private static final Icon groupByBinIcon = SwingComponents.loadSizedIcon("groupByBin", 16);
    private static final Icon groupByFileIcon = SwingComponents.loadSizedIcon("groupByFile", 16);
    private static final Icon filterBinsIcon = SwingComponents.loadSizedIcon("filterBins", 16);
    private static final Icon showAllBinsIcon = SwingComponents.loadSizedIcon("showAllBins", 16);
    private static final Icon switchToISIcon = SwingComponents.loadSizedIcon("switchToIS", 16);
    private static final Icon switchToRegularIcon = SwingComponents.loadSizedIcon("switchToRegularSample", 16);
    private static final Icon tentativeRefIcon = SwingComponents.loadSizedIcon("tentativeRefBin", 16);
    private static final Icon goodBinIcon = SwingComponents.loadSizedIcon("goodBin", 16);

    /**
     * Switches between the expand and collapse commands each time setTreeExpanded runs.
     */
    private SimpleButtonAction expandAction;
    /**
     * Offers the grouping the tree is not currently using; refreshView sets its icon and command
     * to match treeGrouping.
     */
    private SimpleButtonAction groupByFileAction;
    private SimpleButtonAction binTypeFilterAction;
    /**
     * Created only for untargeted IROA searches and null otherwise; updateSwitchAction and
     * toggleReferenceBins return early when their action is null.
     */
    private SimpleButtonAction switchDataSetAction;
    private SimpleButtonAction showLtrsAction;

    //========================================================================================================================================
    public DataTreePanel(BinSelectionHandler binner) {
        // The dockable can be minimized, maximized and stacked, and setCloseable(false) below
        // stops users from closing it.
        super("Data tree", treeIcon, "Data tree", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        this.binner = binner;
        this.setLayout(new BorderLayout(0, 0));

        tree = new BinTree(binner);
        // The cast assumes BinTree always builds a BinTreeModel; any other model type would throw
        // ClassCastException here.
        treeModel = (BinTreeModel) tree.getModel();
        scrollPane = new JScrollPane(tree);

        this.add(scrollPane, BorderLayout.CENTER);

        treeGrouping = binner.getBinTreeState().getTreeGrouping();
        sortProperty = binner.getBinTreeState().getSortProperty();
        sortDirection = binner.getBinTreeState().getSortDirection();

        // Must run after binner is assigned, because every action uses it as its listener and the
        // search type decides whether the IROA-only buttons are created.
        createActions();
    }

    private void createActions() {
        // LEFT_OF_ALL places these actions before any others the docking framework adds to the
        // panel's title bar.
        DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));

        // The command name is used as both the tooltip text and the command string, so binner
        // tells buttons apart by that name.
        expandAction = SwingComponents.createButtonAction(ClusterFinderCommand.EXPAND_TREE.getName(), ClusterFinderCommand.EXPAND_TREE.getName(), expandIcon, binner);
        source.add(expandAction);

        // Starts out offering group by file with the by-bin icon; the first refreshView replaces
        // these with values that match the real grouping.
        groupByFileAction = SwingComponents.createButtonAction(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName(), ClusterFinderCommand.GROUP_TREE_BY_FILE.getName(), groupByBinIcon, binner);
        source.add(groupByFileAction);

        source.addSeparator();

        binTypeFilterAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_BIN_TYPE_FILTER.getName(), ClusterFinderCommand.SHOW_BIN_TYPE_FILTER.getName(), binsAndOrphansIcon, binner);
        source.add(binTypeFilterAction);

        // the data set switch and the reference bin filter only exist for untargeted IROA searches
        if (binner.getSearchType().equals(SearchType.UNTARGETED_IROA)) {
            // Starts by offering a switch to the IS-only data set, so the regular data set is
            // assumed until updateSwitchAction is called.
            switchDataSetAction = SwingComponents.createButtonAction(ClusterFinderCommand.SWITCH_TO_IS_ONLY_DATA_SET.getName(), ClusterFinderCommand.SWITCH_TO_IS_ONLY_DATA_SET.getName(),
                    switchToRegularIcon, binner);
            source.add(switchDataSetAction);

            showLtrsAction = SwingComponents.createButtonAction(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName(), ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName(), goodBinIcon,
                    binner);
            source.add(showLtrsAction);
        }

        source.addSeparator();

        // Installs the whole source at once; buttons added to it later would only show if the
        // source itself notifies its listeners.
        this.intern().setActionOffers(source);
    }

    /**
     * Bins with no node in the tree are skipped. Example: three bins where one is filtered out
     * gives two selected paths and no scrolling.
     */
    public void selectBins(Collection<IROAFeatureBin> selectedBins) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                List<TreePath> list = new ArrayList<>();
                for (IROAFeatureBin bin : selectedBins) {
                    TreePath path = tree.getPathForObject(bin);
                    if (path != null) {
                        list.add(path);
                    }
                }
                TreePath[] paths = list.toArray(new TreePath[list.size()]);

                // Replaces the previous selection; if no bin was found, the empty array clears the
                // selection.
                tree.setSelectionPaths(paths);

                // Scrolls only when exactly one path is selected, because a single scroll target
                // is not clear when several bins are spread over the tree.
                if (paths.length == 1) {
                    tree.scrollPathToVisible(paths[0]);
                }
            }
        });
    }

    /**
     * Passes straight to the model, which finds the node holding obj and refreshes how it is
     * shown.
     */
    public void updateNode(Object obj) {
        this.treeModel.updateNode(obj);
    }

    /**
     * Expands the nodes of the bins so their features show. Like the selection, this runs later
     * on the event thread, after a pending refresh has rebuilt the nodes; bins not in the tree
     * are skipped.
     */
    public void expandNodes(Collection<IROAFeatureBin> bins) {
        SwingUtilities.invokeLater(() -> {
            for (IROAFeatureBin bin : bins) {
                TreePath path = tree.getPathForObject(bin);
                if (path != null) {
                    tree.expandPath(path);
                }
            }
        });
    }

    public void addSelectionListener(TreeSelectionListener selectionListener) {
        tree.addTreeSelectionListener(selectionListener);
    }

    /**
     * A null collection returns at once, leaving the tree and the stored settings as they were.
     */
    public void refreshTree(Collection<IROAFeatureBin> bins, TreeViewSettings treeSettings) {
        if (bins == null) {
            return;
        }

        // Copying into a set drops duplicate bins, using their equals and hashCode, before the
        // tree builds nodes.
        Collection<IROAFeatureBin> filteredBins = bins.stream().collect(Collectors.toSet());

        // Stored in fields so a later refreshView or setTreeExpanded(false) can regroup or
        // re-expand without new settings.
        sortProperty = treeSettings.getSortProperty();
        sortDirection = treeSettings.getSortDirection();
        treeGrouping = treeSettings.getTreeGrouping();

        tree.reloadBins(filteredBins, sortProperty, sortDirection, treeGrouping);
        // These expansions are queued on the event thread, while setTreeExpanded below acts at
        // once on the rows that exist now.
        this.setNodeExpanded(treeModel.getRootNode(), true);
        if (treeGrouping.equals(GroupBy.BY_SPECTRUM_BIN)) {
            this.setNodeExpanded(treeModel.getIroaBinsNode(), true);
        }
        if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
            this.setNodeExpanded(treeModel.getDataFilesNode(), true);
        }
        setTreeExpanded(treeSettings.isFilterEnabled());
    }

    /**
     * Works like refreshTree, but the tree also selects the given bin during the reload.
     */
    public void refreshTreeWithBin(Collection<IROAFeatureBin> bins, IROAFeatureBin bin, TreeViewSettings treeSettings) {

        if (bins == null) {
            return;
        }

        Collection<IROAFeatureBin> filteredBins = bins.stream().collect(Collectors.toSet());

        sortProperty = treeSettings.getSortProperty();
        sortDirection = treeSettings.getSortDirection();
        treeGrouping = treeSettings.getTreeGrouping();

        tree.reloadBinsAndSelect(filteredBins, sortProperty, sortDirection, treeGrouping, bin);
        this.setNodeExpanded(treeModel.getRootNode(), true);
        if (treeGrouping.equals(GroupBy.BY_SPECTRUM_BIN)) {
            this.setNodeExpanded(treeModel.getIroaBinsNode(), true);
        }
        if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
            this.setNodeExpanded(treeModel.getDataFilesNode(), true);
        }
        setTreeExpanded(treeSettings.isFilterEnabled());
    }

    /**
     * Empties the tree; the stored sort and grouping settings stay as they are.
     */
    public void reset() {
        tree.clearTree();
    }

    public void removeObjects(Collection<? extends Object> bins) {
        tree.removeObjects(bins);
    }

    public void showNodes(Collection<? extends Object> bins) {
        tree.addObjects(bins);
    }

    /**
     * Lets the model swap the object in one node without reloading the tree, so other nodes keep
     * their expansion state.
     */
    public void replaceBin(IROAFeatureBin oldBin, IROAFeatureBin newBin) {
        ((BinTreeModel) tree.getModel()).replaceBin(oldBin, newBin);
    }

    /**
     * Does not load new bins: refreshView regroups and resorts the bins already in the model, and
     * the expand state then follows the filter flag.
     */
    public void applySettings(TreeViewSettings settings) {

        sortProperty = settings.getSortProperty();
        sortDirection = settings.getSortDirection();
        treeGrouping = settings.getTreeGrouping();

        this.refreshView();
        this.setTreeExpanded(settings.isFilterEnabled());
    }

    public void refreshView() {

        // A reload rebuilds the nodes, so any selection is cleared here and binner clears its
        // views first, instead of leaving views that point at old nodes.
        Collection<Object> objects = getSelectedObjects();
        List<IROAFeatureBin> selectedBins = new ArrayList<>();
        if (!objects.isEmpty()) {
            Collection<IROAFeatureBin> bins = objects.stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toList());
            if (bins.isEmpty()) {
                Collection<IROAFeatureBin> iroaFeatureBins = objects.stream().filter(IROAFeature.class::isInstance)
                        .map(IROAFeature.class::cast).map(IROAFeature::getParentBin).collect(Collectors.toList());
            }

            tree.clearSelection();
            binner.clearViews();
        }

        // Uses the fields set by the last refresh or applySettings call.
        tree.reloadModelBins(sortProperty, sortDirection, treeGrouping);

        // For each grouping, the grouping button offers the other one. By bin, it shows the by-bin
        // icon and the group-by-file command; by file, it shows the by-file icon and the
        // group-by-bin command.
        if (treeGrouping.equals(GroupBy.BY_SPECTRUM_BIN)) {
            this.setNodeExpanded(treeModel.getIroaBinsNode(), true);

            groupByFileAction.setIcon(groupByBinIcon);
            groupByFileAction.setCommand(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName());
            groupByFileAction.setText(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName());

        }
        if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
            this.setNodeExpanded(treeModel.getDataFilesNode(), true);

            groupByFileAction.setIcon(groupByFileIcon);
            groupByFileAction.setCommand(ClusterFinderCommand.GROUP_TREE_BY_BIN.getName());
            groupByFileAction.setText(ClusterFinderCommand.GROUP_TREE_BY_BIN.getName());
        }
    }

    public Collection<Object> getSelectedObjects() {
        return tree.getSelectedObjects();
    }

    /**
     * Does nothing when the switch button was never created. resultTyoe must not be null, because
     * equals is called on it. Result types other than IS and Regular leave the button as it is.
     */
    public void updateSwitchAction(DiscoverySearchResultType resultTyoe) {

        if (switchDataSetAction == null) {
            return;
        }

        // While the IS data set is shown, the button offers a switch back to the regular data set.
        if (resultTyoe.equals(DiscoverySearchResultType.IS)) {
            switchDataSetAction.setCommand(ClusterFinderCommand.SWITCH_TO_REGULAR_DATA_SET.getName());
            switchDataSetAction.setText(ClusterFinderCommand.SWITCH_TO_REGULAR_DATA_SET.getName());
            switchDataSetAction.setIcon(switchToISIcon);
        }
        if (resultTyoe.equals(DiscoverySearchResultType.Regular)) {
            switchDataSetAction.setCommand(ClusterFinderCommand.SWITCH_TO_IS_ONLY_DATA_SET.getName());
            switchDataSetAction.setText(ClusterFinderCommand.SWITCH_TO_IS_ONLY_DATA_SET.getName());
            switchDataSetAction.setIcon(switchToRegularIcon);
        }
    }

    /**
     * newCommand is the command that was just carried out, and the button switches to the opposite
     * one. A command matching neither name leaves it unchanged, and a null command throws
     * NullPointerException.
     */
    public void toggleReferenceBins(String newCommand) {

        if (showLtrsAction == null) {
            return;
        }
        if (newCommand.equals(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName())) {
            showLtrsAction.setCommand(ClusterFinderCommand.SHOW_ALL_IROA_BINS.getName());
            showLtrsAction.setText(ClusterFinderCommand.SHOW_ALL_IROA_BINS.getName());
            showLtrsAction.setIcon(tentativeRefIcon);
        } else if (newCommand.equals(ClusterFinderCommand.SHOW_ALL_IROA_BINS.getName())) {
            showLtrsAction.setCommand(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName());
            showLtrsAction.setText(ClusterFinderCommand.SHOW_ONLY_LTRS_REFERENCE_BINS.getName());
            showLtrsAction.setIcon(goodBinIcon);
        }
    }

    /**
     * Expanding opens every row except spectrum collections. Collapsing keeps only the first two
     * rows open and then opens the root and the current grouping node again.
     */
    public void setTreeExpanded(boolean expand) {

        if (expand) {
            // spectrum collections stay collapsed
            for (int i = 0; i < this.tree.getRowCount(); i++) {
                // getRowCount is read again on each pass, so the children of a newly expanded row
                // become later rows and are expanded in turn. This expands the whole tree in one
                // loop, apart from the collections themselves.
                TreePath path = this.tree.getPathForRow(i);
                if (!(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof TandemMassSpectrumCollection)) {
                    tree.expandPath(path);
                }
            }

            expandAction.setIcon(collapseIcon);
            expandAction.setCommand(ClusterFinderCommand.COLLAPSE_TREE.getName());
            expandAction.setText(ClusterFinderCommand.COLLAPSE_TREE.getName());
        } else {

            // Working from the bottom up means that collapsing row i only removes rows after i,
            // which have already been handled, so the indices still to visit stay valid. Rows 0
            // and 1 are left as they are.
            for (int i = this.tree.getRowCount() - 1; i >= 2; i--) {
                tree.collapseRow(i);
            }

            // These re-expansions are queued, so they run after the collapse loop and reopen the
            // top levels that it closed.
            this.setNodeExpanded(treeModel.getRootNode(), true);

            if (treeGrouping.equals(GroupBy.BY_SPECTRUM_BIN)) {
                this.setNodeExpanded(treeModel.getIroaBinsNode(), true);
            }
            if (treeGrouping.equals(GroupBy.BY_DATA_FILE)) {
                this.setNodeExpanded(treeModel.getDataFilesNode(), true);
            }

            expandAction.setIcon(expandIcon);
            expandAction.setCommand(ClusterFinderCommand.EXPAND_TREE.getName());
            expandAction.setText(ClusterFinderCommand.EXPAND_TREE.getName());
        }
    }

    /**
     * A null node, such as a grouping node the model does not have, is ignored. The path is built
     * when the queued task runs, from the node's ancestors in the model at that time.
     */
    private void setNodeExpanded(TreeNode node, boolean expand) {

        if (node == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                TreePath path = new TreePath(treeModel.getPathToRoot(node));

                if (expand) {
                    tree.expandPath(path);
                } else {
                    tree.collapsePath(path);
                }
            }
        });
    }

    /**
     * Returns the user object of the node that findNode matches, or null when no node matches.
     */
    public Object findUserObject(Object userObject) {
        DefaultMutableTreeNode node = tree.findNode(userObject);
        if (node == null) {
            return null;
        }
        return node.getUserObject();
    }

    public BinTree getTree() {
        return tree;
    }

    /**
     * Collects into a set every user object in the tree model that is an IROAFeatureBin. Features
     * and other node objects are left out, and duplicates are merged.
     */
    public Set<IROAFeatureBin> getSelectedBins() {
        return ((BaseTreeModel) tree.getModel()).getUserObjects().stream().filter(IROAFeatureBin.class::isInstance).map(IROAFeatureBin.class::cast).collect(Collectors.toSet());
    }
}
