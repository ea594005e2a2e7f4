/*
 * Model behind FeatureTree, built from a root labelled ROOT_LABEL and two group nodes for library
 * features and data files, of which only the library features node is attached at construction.
 * addObject turns a LibraryMsFeature into a feature node with one child per adduct and per
 * fragment pattern, each holding its tandem spectra. It turns a FileFeatureCollection into a file
 * node with one child per feature. Either subtree is appended under the library features node. The
 * public add methods throw unless they run on the Swing event thread, and lookups go through the
 * treeObjects map inherited from BaseTreeModel.
 */
package com.solleren.clusterfinder.gui.mlsreview.tree;

import com.solleren.clusterfinder.data.AdductSpectrum;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.FileFeatureCollection;
import com.solleren.clusterfinder.data.FragmentSpectrum;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.gui.tree.BaseTreeModel;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class FeatureTreeModel extends BaseTreeModel {

    private static final long serialVersionUID = 2581653702677751741L;

    /**
     * The renderer compares user objects with these constants by identity, so the group nodes must
     * be built from them.
     */
    public static final String DATA_FILES_LABEL = "Data files";

    public static final String ROOT_LABEL = "Data";

    public static final String LIBRARY_FEATURES_LABEL = "Library features";

    private DefaultMutableTreeNode rootNode;

    /**
     * Created once and never replaced, so the mouse handler and panel can compare nodes with it
     * and build paths to it.
     */
    private final DefaultMutableTreeNode dataFilesNode;

    private final DefaultMutableTreeNode libraryFeaturesNode;

    public FeatureTreeModel() {

        super(new DefaultMutableTreeNode(ROOT_LABEL));

        dataFilesNode = new DefaultMutableTreeNode(DATA_FILES_LABEL);

        libraryFeaturesNode = new DefaultMutableTreeNode(LIBRARY_FEATURES_LABEL);

        this.rootNode = (DefaultMutableTreeNode) super.getRoot();

        // The library features node is under the root from the start, so even an empty tree shows
        // it.
        this.insertNodeInto(libraryFeaturesNode, rootNode, 0);

    }

    /**
     * Add a library feature or a file feature collection below the library
     * features node
     * <p>
     * Must be called from Swing thread
     *
     * @param object
     * @return true iff the object was added
     */
    @Override
    public boolean addObject(final Object object) {

        // FeatureTree queues its calls with invokeLater so they pass this check.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("This method must be called from Swing thread");
        }

        // Objects of any other type are ignored and false is returned.
        boolean added = false;

        if (object instanceof LibraryMsFeature) {
            LibraryMsFeature topLevel = (LibraryMsFeature) object;

            addLibraryFeature(topLevel, libraryFeaturesNode);

            added = true;

        } else if (object instanceof FileFeatureCollection) {

            FileFeatureCollection topLevelFile = (FileFeatureCollection) object;

            addFileCollection(topLevelFile, libraryFeaturesNode);

            added = true;

        }

        return added;
    }

    /**
     * Builds a subtree of up to three levels. Under the feature node it first places one
     * AdductSpectrum child per adduct map entry, each followed by its tandem spectra. It then
     * places one FragmentSpectrum child per pattern map entry, also with its tandem spectra. Each
     * child is inserted at its parent's current child count, so children appear in map iteration
     * order, adducts before fragments.
     */
    private void addLibraryFeature(LibraryMsFeature topLevel, DefaultMutableTreeNode inputRootNode) {

        DefaultMutableTreeNode libraryFeatureNode = new DefaultMutableTreeNode(topLevel);

        insertNodeInto(libraryFeatureNode, inputRootNode, this.getChildCount(inputRootNode));

        for (Map.Entry<ChemicalModification, Collection<MsPoint>> entry : topLevel.getObservedSpectrum().getAdductMap().entrySet()) {

            ChemicalModification adductMass = entry.getKey();

            // A new AdductSpectrum wraps each entry, so the node's user object is a fresh instance
            // built from the map key and points.
            AdductSpectrum spectrumAdduct = new AdductSpectrum(adductMass, entry.getValue());

            DefaultMutableTreeNode adductSpectrumNode = new DefaultMutableTreeNode(spectrumAdduct);

            insertNodeInto(adductSpectrumNode, libraryFeatureNode, this.getChildCount(libraryFeatureNode));

            if (!topLevel.getObservedSpectrum().getTandemMassSpectraForAdduct(adductMass).isEmpty()) {

                for (TandemMassSpectrum eachSpectrum : topLevel.getObservedSpectrum().getTandemMassSpectraForAdduct(adductMass)) {

                    insertNodeInto(new DefaultMutableTreeNode(eachSpectrum), adductSpectrumNode, this.getChildCount(adductSpectrumNode));
                }
            }

        }

        for (Map.Entry<String, Collection<MsPoint>> entry : topLevel.getObservedSpectrum().getPatternMap().entrySet()) {

            String fragmentMass = entry.getKey();

            FragmentSpectrum spectrumFragment = new FragmentSpectrum(fragmentMass, entry.getValue());

            DefaultMutableTreeNode fragmentSpectrumNode = new DefaultMutableTreeNode(spectrumFragment);

            insertNodeInto(fragmentSpectrumNode, libraryFeatureNode, this.getChildCount(libraryFeatureNode));

            if (!topLevel.getObservedSpectrum().getTandemMassSpectraForPattern(fragmentMass).isEmpty()) {

                for (TandemMassSpectrum eachSpectrum : topLevel.getObservedSpectrum().getTandemMassSpectraForPattern(fragmentMass)) {

                    insertNodeInto(new DefaultMutableTreeNode(eachSpectrum), fragmentSpectrumNode, this.getChildCount(fragmentSpectrumNode));
                }
            }

        }

    }

    private void addFileCollection(FileFeatureCollection topLevel, DefaultMutableTreeNode parentNode) {

        // Feature nodes under a file get no adduct or fragment children, unlike those built by
        // addLibraryFeature.
        DefaultMutableTreeNode libraryFeatureNode = new DefaultMutableTreeNode(topLevel);

        insertNodeInto(libraryFeatureNode, parentNode, this.getChildCount(parentNode));

        topLevel.getFeatures().stream().forEach(f -> insertNodeInto(new DefaultMutableTreeNode(f), libraryFeatureNode, this.getChildCount(libraryFeatureNode)));


    }

    /**
     * Accepts a spectrum bin; bins are not added to the tree
     * <p>
     * Must be called from Swing thread
     *
     * @param object
     * @param treeRoot
     */
    public void addSpectrumBin(final Object object, final Object treeRoot) {

        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("This method must be called from Swing thread");
        }

        if (object instanceof IROAFeatureBin) {
        }

    }

    /**
     * Keeps only the LibraryMsFeature keys of the inherited map, and distinct drops duplicates by
     * equals. The order follows the map's key iteration, which FeatureTree.resort sorts again
     * anyway.
     */
    public Collection<LibraryMsFeature> getLibraryFeatures() {

        return treeObjects.keySet().stream().filter(o -> LibraryMsFeature.class.isInstance(o)).map(LibraryMsFeature.class::cast).distinct().collect(Collectors.toList());
    }

    public DefaultMutableTreeNode getRootNode() {
        return rootNode;
    }

    /**
     * @return the libraryFeaturesNode
     */
    public DefaultMutableTreeNode getLibraryFeaturesNode() {
        return libraryFeaturesNode;
    }

    public DefaultMutableTreeNode getDataFilesNode() {
        return dataFilesNode;
    }

    public boolean containsObject(Object object) {


        return this.treeObjects.containsKey(object);
    }

    @Override
    public DefaultMutableTreeNode getNode(Object treeObject) {
        return this.treeObjects.get(treeObject);
    }

    @Override
    public Object getRoot() {
        return getRootNode();
    }

}
