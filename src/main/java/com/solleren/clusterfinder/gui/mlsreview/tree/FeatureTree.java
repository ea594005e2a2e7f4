/*
 * Shows library MS features in a JTree backed by a FeatureTreeModel and rebuilds that tree on the
 * Swing event thread. setFeatures and resort both remove the model's objects and build a top-level
 * list with groupAndSort. They then attach the grouping node for the chosen GroupBy under the root
 * and pass each top-level object to the model's addObject. resort reads the features the model
 * already holds, so it changes only order and grouping. A FeatureTreeMouseHandler handles mouse
 * gestures and sends its menu commands to the ActionListener given at construction.
 */
package com.solleren.clusterfinder.gui.mlsreview.tree;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.FileFeatureCollection;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.tree.BaseTree;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeSelectionModel;

public class FeatureTree extends BaseTree {

    private static final long serialVersionUID = -8030570064104169391L;

    private int margin = 12;

    private FeatureTreeModel treeModel;

    private ActionListener actionListener;

    private FeatureTreeCellRenderer renderer;

    private FeatureTreeMouseHandler libTreeMouseHandler;

    /**
     * The root is shown without a handle, several separate rows may be selected at once, and cells
     * are drawn by FeatureTreeCellRenderer.
     */
    public FeatureTree(ActionListener actionListener) {
        super();

        this.treeModel = new FeatureTreeModel();
        this.setModel(treeModel);
        this.actionListener = actionListener;

        this.setRootVisible(true);
        this.setShowsRootHandles(false);
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        this.renderer = new FeatureTreeCellRenderer();

        this.setCellRenderer(renderer);

        this.setEditable(false);

        // A row height of zero makes JTree ask the renderer for each row's height, which the mix
        // of larger bold and plain fonts in the renderer relies on.
        this.setRowHeight(0);

        // The handler receives the same listener, so commands picked from its popup menus reach
        // the owner of this tree.
        this.libTreeMouseHandler = new FeatureTreeMouseHandler(this.actionListener, this);
        this.addMouseListener(libTreeMouseHandler);

    }

    public void setFeatures(final Collection<LibraryMsFeature> features, final SortProperty sortProperty, final SortDirection sortDirection, final GroupBy groupBy) {

        // The rebuild is queued on the event dispatch thread because the model's addObject throws
        // IllegalStateException on any other thread; this method returns before the tree has
        // changed.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {


                for (Object node : treeModel.getObjects()) {
                    treeModel.removeObject(node);

                }
                Collection<Object> featuresToAdd = groupAndSort(features, sortProperty, sortDirection, groupBy);

                // The group node goes in at index 0 of the root, above any other child there.
                if (groupBy.equals(GroupBy.BY_LIBRARY_FEATURE)) {
                    treeModel.insertNodeInto(treeModel.getLibraryFeaturesNode(), treeModel.getRootNode(), 0);
                }

                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);

                }

                // Order matters here: the model appends each object after its parent's existing
                // children, so insertion order from groupAndSort becomes display order.
                featuresToAdd.stream().forEach(f -> treeModel.addObject(f));

            }
        });
    }

    public void clearFeatures() {

        // Queued for the same thread reason as setFeatures, so the tree is still full when this
        // call returns.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {

                for (Object node : treeModel.getObjects()) {
                    treeModel.removeObject(node);

                }

            }
        });
    }

    public void resort(final SortProperty sortProperty, final SortDirection sortDirection, final GroupBy groupBy) {

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The features must be read before the loop below removes the model's objects, or
                // the re-sorted list would be empty.
                Collection<LibraryMsFeature> features = treeModel.getLibraryFeatures();
                for (Object node : treeModel.getObjects()) {
                    treeModel.removeObject(node);

                }

                Collection<Object> featuresToAdd = groupAndSort(features, sortProperty, sortDirection, groupBy);

                // This checks BY_LIBRARY_FEATURE, as setFeatures does for the same node.
                if (groupBy.equals(GroupBy.BY_LIBRARY_FEATURE)) {
                    treeModel.insertNodeInto(treeModel.getLibraryFeaturesNode(), treeModel.getRootNode(), 0);
                }

                if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
                    treeModel.insertNodeInto(treeModel.getDataFilesNode(), treeModel.getRootNode(), 0);

                }

                featuresToAdd.stream().forEach(f -> treeModel.addObject(f));


            }
        });
    }

    /**
     * For BY_LIBRARY_FEATURE this returns the features sorted by MsFeatureComparator. For
     * BY_DATA_FILE it returns one FileFeatureCollection per distinct data file, with files in
     * natural order and each collection's features sorted by the same comparator. Any other
     * GroupBy yields an empty list, so nothing is added. Example: features a and c from file F1
     * and b from F2 give [F1{a, c}, F2{b}], with a and c in comparator order.
     */
    private Collection<Object> groupAndSort(Collection<LibraryMsFeature> features, SortProperty sortProperty, SortDirection sortDirection, GroupBy groupBy) {

        Collection<Object> featuresToGroup = new ArrayList<Object>();

        if (groupBy.equals(GroupBy.BY_LIBRARY_FEATURE)) {
            featuresToGroup = features.stream().sorted(new MsFeatureComparator(sortProperty, sortDirection)).collect(Collectors.toList());

        }

        if (groupBy.equals(GroupBy.BY_DATA_FILE)) {
            // distinct relies on DataFile equals, and sorted without a comparator needs DataFile
            // to be Comparable, otherwise the stream throws ClassCastException.
            Collection<DataFile> dataFiles = features.stream().map(f -> f.getDataFile()).distinct().sorted().collect(Collectors.toList());

            for (DataFile eachFile : dataFiles) {
                FileFeatureCollection fileFeatureCollection = new FileFeatureCollection(eachFile);
                // Each file rescans the whole feature collection, so the work grows with the
                // number of files times the number of features.
                features.stream().filter(f -> f.getDataFile().equals(eachFile)).sorted(new MsFeatureComparator(sortProperty, sortDirection)).collect(Collectors.toList()).stream().forEach(s -> fileFeatureCollection.addFeature(s));
                featuresToGroup.add(fileFeatureCollection);
            }
        }
        return featuresToGroup;
    }

}
