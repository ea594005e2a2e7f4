package com.solleren.clusterfinder.gui.designtree;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.gui.tree.BaseTreeModel;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree model of the experiment design editor: a "Factors" root with one node per factor and the
 * factor's levels below it. Factor and level nodes wrap their object in a DesignNode.
 */
public class ExperimentDesignTableModel extends BaseTreeModel {

	private static final long serialVersionUID = -6021913815137036180L;

	/** Label of the root node; DesignTree.expandFactors looks the row up by this text. */
	public static final String FACTORS_NODE = "Factors";

	public ExperimentDesignTableModel() {
		super(new DefaultMutableTreeNode(FACTORS_NODE));
	}

	/**
	 * Appends the factor with its levels below the root.
	 */
	public void addFactor(ExperimentDesignFactor factor) {
		// The factor node is built with its levels before it is inserted, so one insert covers the
		// whole subtree.
		DefaultMutableTreeNode factorNode = new DefaultMutableTreeNode(
				new DesignNode(factor, factor.getName(), factor.isEnabled()));
		for (ExperimentDesignLevel level : factor.getLevels())
			factorNode.add(new DefaultMutableTreeNode(new DesignNode(level, level.getName(), level.isEnabled())));
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
		// Appended as the root's last child; insertNodeInto notifies the tree's listeners.
		insertNodeInto(factorNode, root, root.getChildCount());
	}

	@Override
	public boolean addObject(Object object) {
		// Any other object, null included, is rejected with false and the tree is left unchanged.
		if (!(object instanceof ExperimentDesignFactor))
			return false;
		addFactor((ExperimentDesignFactor) object);
		return true;
	}
}
