package com.solleren.clusterfinder.gui.tree;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedChromatogram;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.dialogs.TreeNodeFinder;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Model of the data file tree. The group node is the root; below it the "Data files" node holds
 * one node per data file. Grouped by data file, each file's chromatograms and spectra hang below
 * its node; grouped by object type, they go below the "Chromatograms" and "Spectra" nodes instead.
 * The tree inserts the three nodes below the group node itself after clear().
 */
public class FileTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = -3528164410623873390L;

	public static final String GROUP_LABEL = "Data";
	public static final String DATA_FILES_LABEL = "Data files";
	public static final String CHROMATOGRAMS_LABEL = "Chromatograms";
	public static final String SPECTRA_LABEL = "Spectra";

	private final DefaultMutableTreeNode groupNode;
	private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(DATA_FILES_LABEL);
	private final DefaultMutableTreeNode chromatogramsNode = new DefaultMutableTreeNode(CHROMATOGRAMS_LABEL);
	private final DefaultMutableTreeNode spectraNode = new DefaultMutableTreeNode(SPECTRA_LABEL);

	/**
	 * Items are grouped by data file until setGroupBy says otherwise.
	 */
	private GroupBy groupBy = GroupBy.BY_DATA_FILE;

	public FileTreeModel() {
		super(new DefaultMutableTreeNode(GROUP_LABEL));
		// The group node is the real root of the tree.
		groupNode = (DefaultMutableTreeNode) getRoot();
	}

	/**
	 * The "Data files" node holding the data file nodes.
	 */
	public DefaultMutableTreeNode rootNode() {
		return rootNode;
	}

	public DefaultMutableTreeNode groupNode() {
		return groupNode;
	}

	public DefaultMutableTreeNode chromatogramsNode() {
		return chromatogramsNode;
	}

	public DefaultMutableTreeNode spectraNode() {
		return spectraNode;
	}

	public GroupBy getGroupBy() {
		return groupBy;
	}

	/**
	 * Applies to items added afterwards.
	 */
	public void setGroupBy(GroupBy groupBy) {
		this.groupBy = groupBy;
	}

	/**
	 * Empties every node, including the group node, and tells the tree.
	 */
	public void clear() {
		// The children go first; clearing the group node last then detaches the three emptied
		// nodes.
		rootNode.removeAllChildren();
		chromatogramsNode.removeAllChildren();
		spectraNode.removeAllChildren();
		groupNode.removeAllChildren();
		// removeAllChildren sends no events, so the whole tree is reloaded.
		reload();
	}

	/**
	 * Adds a node for the file below the "Data files" node, then its chromatograms and spectra.
	 */
	public void addDataFile(DataFile dataFile) {
		DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(dataFile);
		// insertNodeInto notifies the tree, unlike changes made directly on the nodes.
		insertNodeInto(fileNode, rootNode, rootNode.getChildCount());
		for (ExtractedChromatogram chromatogram : dataFile.getChromatograms())
			addItem(chromatogram);
		// Only the file's user spectra are added, after all of its chromatograms.
		for (AverageMassSpectrum spectrum : dataFile.getUserSpectra())
			addItem(spectrum);
	}

	/**
	 * Adds a data file, a chromatogram or a spectrum where the grouping puts it. A chromatogram or
	 * spectrum whose data file has no node, and any other object, is not added.
	 */
	public void addItem(Object item) {
		if (item instanceof DataFile) {
			addDataFile((DataFile) item);
			return;
		}
		DefaultMutableTreeNode parent = null;
		if (item instanceof ExtractedChromatogram)
			parent = GroupBy.BY_OBJECT_TYPE.equals(groupBy) ? chromatogramsNode : findNode(((ExtractedChromatogram) item).getDataFile());
		if (item instanceof AverageMassSpectrum)
			parent = GroupBy.BY_OBJECT_TYPE.equals(groupBy) ? spectraNode : findNode(((AverageMassSpectrum) item).getDataFile());
		// Without a parent, because the file has no node or the type is not handled, nothing is
		// added.
		if (parent != null)
			insertNodeInto(new DefaultMutableTreeNode(item), parent, parent.getChildCount());
	}

	/**
	 * The first node, breadth first from the group node, whose object equals the given one, or null.
	 */
	public DefaultMutableTreeNode findNode(Object object) {
		// The search starts at the group node, so it reaches the nodes below all three child
		// nodes.
		return TreeNodeFinder.findNodeByObject(object, groupNode);
	}
}
