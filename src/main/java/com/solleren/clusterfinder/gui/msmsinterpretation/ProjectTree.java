/*
 * Project tree that shows composite MSMS bundles and their spectra through a DataTreeModel with a
 * custom renderer. Rebuilds and removals are posted to the Swing event thread, which the model's
 * addObject requires, while clearTree changes the model on the calling thread.
 */
package com.solleren.clusterfinder.gui.msmsinterpretation;

import com.solleren.clusterfinder.data.CompositeTandemMsInfoBundle;

import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ProjectTree extends com.solleren.clusterfinder.gui.tree.BaseTree {

	private static final long serialVersionUID = 1227419030212784290L;

	private DataTreeModel treeModel;

	public ProjectTree() {
		this.treeModel = new DataTreeModel();
		super.setModel(treeModel);
		super.setCellRenderer(new SpectrumTreeRenderer());
		super.setEditable(false);
		super.setRootVisible(true);
		super.setShowsRootHandles(false);
	}

	/* ADD DATA */
	/* ======== */
	public void setCompositeBundles(Collection<CompositeTandemMsInfoBundle> bundles) {
		// The collection is read only when the posted task runs, so changes made to it before then
		// are seen by the rebuild.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				rebuildCompositeNodes(bundles);
			}

		});
	}

	private void rebuildCompositeNodes(Collection<CompositeTandemMsInfoBundle> bundles) {
		treeModel.clear();
		// clear also detaches the composite node from the root, so it is put back at index 0
		// before bundles are added beneath it.
		treeModel.insertNodeInto(treeModel.getCompositeNode(), treeModel.getRootNode(), 0);
		bundles.stream().forEach(b -> treeModel.addObject(b));

		// The node is under the root again by now, so getPathToRoot yields a full path.
		setNodeExpanded(treeModel.getCompositeNode(), true);
	}

	/* DATA TREE MANIPULATION */
	/* ====================== */
	private void setNodeExpanded(TreeNode treeNode, boolean expand) {
		if (treeNode == null)
			return;
		TreePath tp = new TreePath(treeModel.getPathToRoot(treeNode));
		if (expand == true)
			this.expandPath(tp);
		else
			this.collapsePath(tp);
	}

	public void clearTree() {
		treeModel.clear();
	}

	public void removeObjects(Collection<? extends Object> dataNode) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Objects the model does not hold are skipped, since removeObject returns false
				// for them.
				for (Object object : dataNode)
					treeModel.removeObject(object);
			}

		});
	}

}
