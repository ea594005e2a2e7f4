/*
 * Shows feature bins in a Swing tree, either as a sorted flat list of bins or as one collection of
 * features per data file. Every public method that changes the tree wraps its work in
 * SwingUtilities.invokeLater, so the model changes later on the event dispatch thread, in the
 * order the calls were queued. Each reload method follows the same steps: remove every top-level
 * object from the model, build the items with sortAndGroupBins or sortAndFilterBins, add each
 * item, then insert the node for the chosen grouping at index 0 under the root. The select
 * variants then look up the path to one bin, select it and scroll to it. Mouse clicks go to a
 * BinTreeMouseHandler built with the caller's ActionListener.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.FileFeatureCollection;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.IROAFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.IROABinSubset;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.tree.BaseTree;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class BinTree extends BaseTree {

    private static final long serialVersionUID = -6645622432455187235L;
    private int margin = 12;
    /**
     * The one model created in the constructor; every method reads and changes it through this
     * field rather than through getModel().
     */
    private BinTreeModel treeModel;
    private ActionListener actionListener;
    private BinTreeCellRenderer renderer;
    private BinTreeMouseHandler binTreeMouseHandler;

    public BinTree(ActionListener actionListener) {
        this.setDragEnabled(false);

        this.treeModel = new BinTreeModel();
        this.setModel(this.treeModel);

        this.actionListener = actionListener;
        this.setRootVisible(true);
        this.setShowsRootHandles(false);
        // Lets the user select several rows that need not be adjacent.
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.renderer = new BinTreeCellRenderer();
        this.setCellRenderer(this.renderer);
        this.setEditable(false);

        // In JTree a row height of zero or less makes the renderer decide each row's height, so
        // rows can differ in height.
        this.setRowHeight(0);
        this.binTreeMouseHandler = new BinTreeMouseHandler(this.actionListener, this);

        this.addMouseListener(this.binTreeMouseHandler);
    }

    /**
     * Like reloadBins, but keeps only the bins or features in the given subset. If groupBy is
     * neither BY_SPECTRUM_BIN nor BY_DATA_FILE, the tree is cleared, no items are added and no
     * grouping node is inserted.
     */
    public void reloadBinsFiltered(final Collection<IROAFeatureBin> bins, final SortProperty sortProperty,
                          final SortDirection sortDirection, final GroupBy groupBy, final IROABinSubset subset) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Clears the previous content first, so items from an earlier grouping or sort
                // order do not remain next to the new ones.
                for (Object top : treeModel.getTopLevelObjects()) {
                    treeModel.removeObject(top);
                }
                sortAndFilterBins(bins, sortProperty, sortDirection, groupBy, subset).stream().forEach(item -> treeModel.addObject(item));
                // At most one of these two branches runs, because groupBy is compared with each
                // value; the node for that grouping goes first under the root.
                if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
                    treeModel.insertNodeInto(treeModel.getIroaBinsNode(), treeModel.getRootNode(), 0);
                }
                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);
                }
            }
        });
    }

    public void reloadBins(final Collection<IROAFeatureBin> bins, final SortProperty sortProperty,final SortDirection sortDirection,final GroupBy groupBy) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Object top : treeModel.getTopLevelObjects()) {
                    treeModel.removeObject(top);
                }
                sortAndGroupBins(bins, sortProperty, sortDirection, groupBy).stream().forEach(item -> treeModel.addObject(item));
                if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
                    treeModel.insertNodeInto(treeModel.getIroaBinsNode(), treeModel.getRootNode(), 0);
                }
                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);
                }
            }
        });
    }

    /**
     * Same rebuild as reloadBinsFiltered, then selects selectBin. The lookup runs inside the same
     * queued task, after the nodes are added, so the bin's new node can be found.
     */
    public void reloadBinsAndSelectFiltered(final Collection<IROAFeatureBin> bins, final SortProperty sortProperty, final SortDirection sortDirection,
                                            final GroupBy groupBy, final IROABinSubset subset, final IROAFeatureBin selectBin) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Object top : treeModel.getTopLevelObjects()) {
                    treeModel.removeObject(top);
                }
                sortAndFilterBins(bins, sortProperty, sortDirection, groupBy, subset).stream().forEach(item -> {
                    treeModel.addObject(item);
                });
                if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
                    treeModel.insertNodeInto(treeModel.getIroaBinsNode(), treeModel.getRootNode(), 0);
                }
                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);
                }
                // If selectBin is not in the rebuilt tree, for example because the subset filtered
                // it out, the path is null and nothing is selected or scrolled.
                TreePath path = getPathForObject(selectBin);
                if (path != null) {
                    setSelectionPath(path);
                    scrollPathToVisible(path);
                }
            }
        });
    }


    public void reloadBinsAndSelect(final Collection<IROAFeatureBin> bins, final SortProperty sortProperty, final SortDirection sortDirection,
                                    final GroupBy groupBy, final IROAFeatureBin selectBin) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Object top : treeModel.getTopLevelObjects()) {
                    treeModel.removeObject(top);
                }
                sortAndGroupBins(bins,sortProperty,sortDirection,groupBy).stream().forEach(b -> treeModel.addObject(b));
                if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
                    treeModel.insertNodeInto(treeModel.getIroaBinsNode(), treeModel.getRootNode(), 0);
                }
                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);
                }
                TreePath path = getPathForObject(selectBin);
                if (path != null) {
                    setSelectionPath(path);
                    scrollPathToVisible(path);
                }
            }
        });
    }

    /**
     * Adds each feature to the model without clearing what is already there.
     */
    public void addFeatures(final Collection<IROAFeature> features) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                features.stream().forEach(f -> treeModel.addObject(f));
            }
        });
        
    }

    public void clearTree(){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               for(Object o : treeModel.getTopLevelObjects()){
                   treeModel.removeObject(o);
               }
            }
        });
    }
   
    
    /**
     * The collection is read only when the queued task runs, so changes the caller makes to it
     * before then are seen by the loop.
     */
    public void removeObjects(final Collection<? extends Object> objects) {
        SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            for(Object o : objects){
                treeModel.removeObject(o);
            }
        }
      });
    }

    public void addObjects(final Collection<? extends Object> objects) {
        SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            for(Object o : objects){
                treeModel.addObject(o);
            }
        }
      });
    }

    /**
     * Rebuilds from the bins the model already holds instead of from bins passed in by the caller;
     * useful when only the sort, grouping or subset changes.
     */
    public void reloadModelBinsFiltered(final SortProperty sortProperty, final SortDirection sortDirection, final GroupBy groupBy, IROABinSubset subset) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The bins are read before the removal loop below runs.
                Collection<IROAFeatureBin> bins = treeModel.getBins();
                for (Object top : treeModel.getTopLevelObjects()) {
                    treeModel.removeObject(top);
                }
                sortAndFilterBins(bins, sortProperty, sortDirection, groupBy, subset).stream().forEach(item -> treeModel.addObject(item));
                if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
                    treeModel.insertNodeInto(treeModel.getIroaBinsNode(), treeModel.getRootNode(), 0);
                }
                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);
                }
            }
        });
    }

    public void reloadModelBins(final SortProperty sortProperty, final SortDirection sortDirection, final GroupBy groupBy) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Collection<IROAFeatureBin> bins = treeModel.getBins();
                for (Object top : treeModel.getTopLevelObjects()) {
                    treeModel.removeObject(top);
                }
                sortAndGroupBins(bins, sortProperty, sortDirection, groupBy).stream().forEach(item -> treeModel.addObject(item));
                if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
                    treeModel.insertNodeInto(treeModel.getIroaBinsNode(), treeModel.getRootNode(), 0);
                }
                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);
                }
            }
        });
    }
    
    /**
     * Builds the top-level items for a reload. With BY_SPECTRUM_BIN it returns the bins sorted by
     * IROAFeatureBinComparator and filtered by each bin's pattern class. With BY_DATA_FILE it
     * returns one FileFeatureCollection per data file, holding that file's features from all bins,
     * sorted and filtered by each feature's own pattern class. Any other subset value keeps
     * everything. Example: bins A (f1 from file X, f2 from Y) and B (f3 from X) give X with f1 and
     * f3, then Y with f2.
     */
    private Collection<Object> sortAndFilterBins(final Collection<IROAFeatureBin> bins, final SortProperty sortProperty,
                                                 final SortDirection sortDirection, final GroupBy groupBy, IROABinSubset subset) {
        Collection<Object> result = new ArrayList<>();
        if (groupBy.equals(GroupBy.BY_SPECTRUM_BIN)) {
            result = bins.stream().sorted(new IROAFeatureBinComparator(sortProperty, sortDirection)).collect(Collectors.toList());
            if (subset.equals(IROABinSubset.COMPLETE_BINS_ONLY)) {
                // The cast through map is needed because result is typed Collection<Object>, while
                // the comparator needs bins.
                result = result.stream().filter(b -> ((IROAFeatureBin) b).getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).map(IROAFeatureBin.class::cast).sorted(new IROAFeatureBinComparator(sortProperty, sortDirection)).collect(Collectors.toList());
            }
            if (subset.equals(IROABinSubset.ORPHANS_ONLY)) {
                // ORPHANS_ONLY keeps both C12 and C13 orphans, while C12_ORPHANS_ONLY below keeps
                // only C12 orphans.
                result = result.stream().filter(b -> ((IROAFeatureBin) b).getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || ((IROAFeatureBin) b).getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)).map(IROAFeatureBin.class::cast).sorted(new IROAFeatureBinComparator(sortProperty, sortDirection)).collect(Collectors.toList());
            }
            if (subset.equals(IROABinSubset.C12_ORPHANS_ONLY)) {
                result = result.stream().filter(b -> ((IROAFeatureBin) b).getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).map(IROAFeatureBin.class::cast).sorted(new IROAFeatureBinComparator(sortProperty, sortDirection)).collect(Collectors.toList());
            }

        }
        if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
            // distinct depends on DataFile's equals and hashCode, and sorted() uses DataFile's
            // natural ordering, so the files appear in that order.
            Collection<DataFile> datafiles = bins.stream().flatMap(b -> b.getFeatures().stream().map(m -> m.getDataFile())).distinct().sorted().collect(Collectors.toList());
            for (DataFile datafile : datafiles) {
                FileFeatureCollection f = new FileFeatureCollection(datafile);
                // Every bin is scanned once for each data file, so the work grows with the number
                // of files times the number of features.
                List<IROAFeature> features = bins.stream().flatMap(b -> b.getFeatures().stream().filter(ft -> ft.getDataFile().equals(datafile))).sorted(new IROAFeatureComparator(sortProperty, sortDirection)).collect(Collectors.toList());
                if (subset.equals(IROABinSubset.COMPLETE_BINS_ONLY)) {
                    features = features.stream().filter(ft -> ft.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).sorted(new IROAFeatureComparator(sortProperty, sortDirection)).collect(Collectors.toList());
                }
                if (subset.equals(IROABinSubset.ORPHANS_ONLY)) {
                    features = features.stream().filter(ft -> ft.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || ft.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)).sorted(new IROAFeatureComparator(sortProperty, sortDirection)).collect(Collectors.toList());
                }
                if (subset.equals(IROABinSubset.C12_ORPHANS_ONLY)) {
                    features = features.stream().filter(ft -> ft.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)).sorted(new IROAFeatureComparator(sortProperty, sortDirection)).collect(Collectors.toList());
                }
                // A file whose features are all filtered out still gets an empty collection, which
                // is added to the result.
                features.stream().forEach(ft -> f.addFeature(ft));
                result.add(f);
            }
        }
        return result;
    } 
    
    /**
     * Same grouping as sortAndFilterBins without the subset filter. Any groupBy other than the two
     * handled values gives an empty list.
     */
    private Collection<Object> sortAndGroupBins(final Collection<IROAFeatureBin> bins, final SortProperty sortProperty,
                                                final SortDirection sortDirection, final GroupBy groupBy){
        Collection<Object> result = new ArrayList<>();
        if(groupBy.equals(GroupBy.BY_SPECTRUM_BIN)){
            result = bins.stream().sorted(new IROAFeatureBinComparator(sortProperty,sortDirection)).collect(Collectors.toList());
        }
        if(groupBy.equals(GroupBy.BY_DATA_FILE)){
            Collection<DataFile> datafiles = bins.stream().flatMap(b -> b.getFeatures().stream().map(f -> f.getDataFile())).distinct().sorted().collect(Collectors.toList());
            for(DataFile datafile : datafiles){
                FileFeatureCollection f = new FileFeatureCollection(datafile);
                List<IROAFeature> features = bins.stream().flatMap(b -> b.getFeatures().stream().filter(ft -> ft.getDataFile().equals(datafile))).sorted(new IROAFeatureComparator(sortProperty,sortDirection)).collect(Collectors.toList());
                features.stream().forEach(ft -> f.addFeature(ft));
                result.add(f);
            }
        }
        return result;
    } 
}
