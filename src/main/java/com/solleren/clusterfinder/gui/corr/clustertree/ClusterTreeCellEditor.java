package com.solleren.clusterfinder.gui.corr.clustertree;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

/**
 * Text editor for the nodes of the cluster tree, drawn with the tree's renderer.
 */
public class ClusterTreeCellEditor extends DefaultTreeCellEditor {

	/**
	 * The renderer is handed to the superclass so an edited node shows the same icon and indent as
	 * when drawn.
	 */
	public ClusterTreeCellEditor(JTree tree, ClusterTreeRenderer renderer) {
		super(tree, renderer);
	}
}
