package com.solleren.clusterfinder.gui.tree;

import com.solleren.clusterfinder.gui.dialogs.TreeNodeFinder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Base of the project's trees, whose nodes are DefaultMutableTreeNodes wrapping the shown objects.
 */
public abstract class BaseTree extends JTree {

	private static final long serialVersionUID = -5113590380522412617L;

	public BaseTree() {
		super();
	}

	/**
	 * The user objects of the selected nodes, in selection order; empty when nothing is selected.
	 */
	public List<Object> getSelectedUserObjects() {
		List<Object> selected = new ArrayList<Object>();
		TreePath[] paths = getSelectionPaths();
		// JTree returns null, not an empty array, when nothing is selected.
		if (paths == null)
			return selected;
		for (TreePath path : paths)
			selected.add(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
		return selected;
	}

	public List<Object> getSelectedObjects() {
		return getSelectedUserObjects();
	}

	/**
	 * The first node, breadth first from the root, whose object equals the given one, or null.
	 */
	public DefaultMutableTreeNode findNode(Object object) {
		return TreeNodeFinder.findNodeByObject(object, (DefaultMutableTreeNode) getModel().getRoot());
	}

	/**
	 * Path to the node of the object in a BaseTreeModel, or null if the object has no node.
	 */
	public TreePath getPathForObject(Object object) {
		// The lookup goes through the model's identity map; other models give null.
		if (object == null || !(getModel() instanceof BaseTreeModel))
			return null;
		DefaultMutableTreeNode node = ((BaseTreeModel) getModel()).getNode(object);
		return node == null ? null : new TreePath(node.getPath());
	}
}
