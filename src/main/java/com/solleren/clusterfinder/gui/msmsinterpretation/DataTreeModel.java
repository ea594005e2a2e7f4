package com.solleren.clusterfinder.gui.msmsinterpretation;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.CompositeTandemMsInfoBundle;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedChromatogram;
import com.solleren.clusterfinder.data.TandemMassSpectrum;

import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class DataTreeModel extends com.solleren.clusterfinder.gui.tree.BaseTreeModel {

	private static final long serialVersionUID = 2864104877072789151L;

	public static final String DATA_LABEL = "Data";
	private DefaultMutableTreeNode rootNode;

	public static final String COMPOSITE_LABEL = "Composite MSMS";
	private final DefaultMutableTreeNode compositeMsNode = new DefaultMutableTreeNode(COMPOSITE_LABEL);

	public DataTreeModel() {
		super(new DefaultMutableTreeNode(DATA_LABEL));
		this.rootNode = (DefaultMutableTreeNode) super.getRoot();
		// The composite node is always the root's first child after construction and after each
		// rebuild.
		insertNodeInto(compositeMsNode, rootNode, 0);
	}

	/* OBJECT ADDITION */
	/* =============== */
	@Override
	public boolean addObject(Object object) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("This method must be called from Swing thread");
		}

		// Objects already tracked are ignored, so adding the same object twice creates no
		// duplicate node.
		if (treeObjects.containsKey(object))
			return false;

		// Only composite bundles are accepted; any other type returns false and adds nothing.
		if (object instanceof CompositeTandemMsInfoBundle)
			addCompositeBundle((CompositeTandemMsInfoBundle) object);
		else
			return false;
		
		return true;
	}

	private void addCompositeBundle(CompositeTandemMsInfoBundle compositeBundle) {
		DefaultMutableTreeNode compositeBundleNode = new DefaultMutableTreeNode(compositeBundle);
		// Inserting at the current child count appends, keeping bundles in the order they are
		// added.
		insertNodeInto(compositeBundleNode, compositeMsNode, getChildCount(compositeMsNode));

		Collection<TandemMassSpectrum> spectra = compositeBundle.getCompositeSpectrum().getSpectraMap();
		for (TandemMassSpectrum specInfo : spectra) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(specInfo);
			insertNodeInto(node, compositeBundleNode, getChildCount(compositeBundleNode));
		}
	}

	@Override
	public boolean removeObject(Object object) {

		if (treeObjects.get(object) != null) {
			DefaultMutableTreeNode nodeToRemove = treeObjects.remove(object);
			if (nodeToRemove != null) {
				// Children are detached before the node leaves its parent; the removal of the node
				// fires the model event that covers its whole subtree.
				nodeToRemove.removeAllChildren();
				if (nodeToRemove.getParent() != null)
					removeNodeFromParent(nodeToRemove);
				return true;
			}
		}
		return false;
	}

	public void removeDataFiles(Collection<DataFile> dataFiles) {

		// Chromatograms and user spectra are removed before the file itself; objects not in the
		// tree are just skipped.
		for (DataFile file : dataFiles) {
			// remove the file's chromatograms
			for (ExtractedChromatogram chromatogram : file.getChromatograms())
				removeObject(chromatogram);

			// remove the file's user spectra
			for (AverageMassSpectrum spectrum : file.getUserSpectra())
				removeObject(spectrum);

			// remove the file itself
			removeObject(file);
		}
	}

	/* UTILITY */
	public void clear() {
		// Also removes the composite node, so callers must reinsert it, as ProjectTree does; its
		// old bundles are dropped so a rebuild does not repeat them.
		compositeMsNode.removeAllChildren();
		rootNode.removeAllChildren();
		treeObjects.clear();
		this.reload(); // fire a tree changed event
	}

	public DefaultMutableTreeNode getRootNode() {
		return rootNode;
	}

	public DefaultMutableTreeNode getCompositeNode() {
		return compositeMsNode;
	}
}
