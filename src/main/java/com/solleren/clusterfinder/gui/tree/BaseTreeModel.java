package com.solleren.clusterfinder.gui.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree model that remembers the node of every object it shows. Each node inserted with
 * insertNodeInto, and every node below it, is registered in treeObjects under its user object (by
 * identity). Nodes labelled with a String are group nodes (root, "IROA bins", "Data files", ...)
 * and are not tree objects, so removing all objects leaves the group nodes in place. Subclasses
 * decide in addObject where an object goes.
 */
public abstract class BaseTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 6394730719486122508L;

	/**
	 * The keys are compared by identity, so equal but distinct objects each keep their own node.
	 */
	protected Map<Object, DefaultMutableTreeNode> treeObjects = new IdentityHashMap<Object, DefaultMutableTreeNode>();

	public BaseTreeModel(TreeNode root) {
		super(root);
	}

	/**
	 * Adds the object to the tree.
	 *
	 * @return true iff the object was added
	 */
	public abstract boolean addObject(Object object);

	@Override
	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
		super.insertNodeInto(newChild, parent, index);
		// The depth-first walk also registers a subtree that was built before it was inserted.
		Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode) newChild).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			// Null objects and String labels are group nodes and are never registered.
			if (node.getUserObject() != null && !(node.getUserObject() instanceof String))
				treeObjects.put(node.getUserObject(), node);
		}
	}

	/**
	 * Removes the node of the object, with everything below it, from the tree.
	 *
	 * @return true iff the object had a node
	 */
	public boolean removeObject(Object object) {
		DefaultMutableTreeNode node = getNode(object);
		if (node == null)
			return false;
		Enumeration<TreeNode> nodes = node.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) nodes.nextElement();
			// The two-argument remove drops an entry only while it still points to this node, so a
			// newer node of the same object stays registered.
			treeObjects.remove(child.getUserObject(), child);
		}
		// A node without a parent is only unregistered; there is nothing to detach it from.
		if (node.getParent() != null)
			removeNodeFromParent(node);
		return true;
	}

	public DefaultMutableTreeNode getNode(Object object) {
		return treeObjects.get(object);
	}

	/**
	 * Redraws the node of the object after the object changed; an object without a node is skipped.
	 */
	public void updateNode(Object object) {
		DefaultMutableTreeNode node = getNode(object);
		if (node != null)
			nodeChanged(node);
	}

	/**
	 * All objects that have a node, whether or not their group node is attached to the root.
	 */
	public Collection<Object> getObjects() {
		// The copy lets callers remove objects while they iterate.
		return new ArrayList<Object>(treeObjects.keySet());
	}

	/**
	 * The objects with no other object above them, i.e. those placed directly under group nodes.
	 * Removing them empties the tree down to its group nodes.
	 */
	public Collection<Object> getTopLevelObjects() {
		List<Object> objects = new ArrayList<Object>();
		for (Map.Entry<Object, DefaultMutableTreeNode> entry : treeObjects.entrySet()) {
			boolean topLevel = true;
			for (TreeNode parent = entry.getValue().getParent(); parent != null && topLevel; parent = parent.getParent())
				topLevel = treeObjects.get(((DefaultMutableTreeNode) parent).getUserObject()) != parent;
			if (topLevel)
				objects.add(entry.getKey());
		}
		return objects;
	}

	/**
	 * The objects of all nodes currently attached below the root, in tree order.
	 */
	public Collection<Object> getUserObjects() {
		List<Object> objects = new ArrayList<Object>();
		Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode) getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements()) {
			Object userObject = ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
			// Nodes of detached subtrees are not reached by the walk, even when they are still
			// registered.
			if (treeObjects.containsKey(userObject))
				objects.add(userObject);
		}
		return objects;
	}
}
