/*
 * Searches a Swing tree breadth-first from a given node, that node included, and returns the first
 * node whose user object matches, so the shallowest match wins; both methods return null when
 * nothing matches.
 */
package com.solleren.clusterfinder.gui.dialogs;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class TreeNodeFinder {

  public static DefaultMutableTreeNode findNodeByName(String name,
      DefaultMutableTreeNode target) {
    Object nodeByName = null;

    Enumeration<TreeNode> enumeration =
        target.breadthFirstEnumeration();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();


      // Matching is by the user object's toString text.
      if (name.equals(node.getUserObject().toString())) {
        return node;
      }

    }

    return null;
  }

  public static DefaultMutableTreeNode findNodeByObject(
      Object object,
      DefaultMutableTreeNode target
  ) {
    // A null object finds nothing without walking the tree; otherwise matching uses the user
    // object's equals.
    if (object == null) return null;

    Object nodeByName = null;

    Enumeration<TreeNode> enumeration =
        target.breadthFirstEnumeration();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();


      if (node.getUserObject().equals(object)) {
        return node;
      }

    }

    return null;
  }
}
