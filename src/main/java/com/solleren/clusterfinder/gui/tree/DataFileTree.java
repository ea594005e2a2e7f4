/*
 * Shows data files in a Swing tree whose layout depends on a GroupBy mode. Callers pass a
 * collection to showDataFiles or populateTreeAsync, and both defer buildTree to the event dispatch
 * thread. buildTree resets the shared FileTreeModel, lays down the grouping nodes, adds each file
 * and then expands the nodes for the chosen mode. Popup and double-click handling goes to a
 * TreePopupHandler bound to this tree and the given ClusterPanel.
 */
package com.solleren.clusterfinder.gui.tree;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.panels.ClusterPanel;

import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DataFileTree extends BaseTree {
	private static final long serialVersionUID = 1227419030212784290L;

	/**
	 * This is the single model instance, and TreePopupHandler reads it back by casting getModel.
	 */
	private FileTreeModel treeModel = new FileTreeModel();

	public DataFileTree(ClusterPanel parent) {
		super();

		setModel(treeModel);
		setCellRenderer(new NodeRenderer());
		setEditable(false);
		setRootVisible(true);
		setShowsRootHandles(false);
		addMouseListener(new TreePopupHandler(this, parent));
	};

	public void showDataFiles(final Collection<DataFile> files) {
		populateTreeAsync(files, GroupBy.BY_DATA_FILE);
	}

	public void populateTreeAsync(final Collection<DataFile> files, final GroupBy groupBy) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				buildTree(files, groupBy);
			}
		});
	}

	private void buildTree(Collection<DataFile> files, GroupBy groupBy) {
		// The model is cleared first and the mode set next, so the group nodes and files inserted
		// below are laid out for the new mode.
		treeModel.clear();
		treeModel.setGroupBy(groupBy);
		treeModel.insertNodeInto(treeModel.rootNode(), treeModel.groupNode(), 0);

		if (groupBy.equals(GroupBy.BY_OBJECT_TYPE)) {
			treeModel.insertNodeInto(treeModel.chromatogramsNode(), treeModel.groupNode(), 1);
			treeModel.insertNodeInto(treeModel.spectraNode(), treeModel.groupNode(), 2);
		}

		// A null collection still leaves the empty grouping skeleton in place.
		if (files != null) {
			files.stream().forEach(f -> treeModel.addDataFile(f));
		}

		if (treeModel.getGroupBy().equals(GroupBy.BY_OBJECT_TYPE)) {
			setNodeExpanded(treeModel.rootNode(), true);
			setNodeExpanded(treeModel.chromatogramsNode(), true);
			setNodeExpanded(treeModel.spectraNode(), true);
		}

		if (treeModel.getGroupBy().equals(GroupBy.BY_DATA_FILE)) {
			setNodeExpanded(treeModel.rootNode(), true);

			// With BY_DATA_FILE, each direct child of the root is expanded one level deep; for
			// example, three files give three expanded branches.
			int count = treeModel.getChildCount(treeModel.rootNode());
			for (int i = 0; i < count; i++) {
				setNodeExpanded((TreeNode) treeModel.getChild(treeModel.rootNode(), i), true);
			}
		}
	}

	private void setNodeExpanded(TreeNode node, boolean expanded) {
		if (node == null) {
			return;
		}

		TreeNode[] treeNodes = treeModel.getPathToRoot(node);
		final TreePath path = new TreePath(treeNodes);

		if (expanded) {
			expandPath(path);
		} else {
			collapsePath(path);
		}
	}

	public void clearTree() {
		treeModel.clear();
	}

	public void addItems(final Collection<? extends Object> items) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (Object item : items) {
					treeModel.addItem(item);
				}
			}
		});
	}
}
