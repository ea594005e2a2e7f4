package com.solleren.clusterfinder.gui.corr.clustertree;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.MsClusterGrouping;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Model of the correlation cluster tree. The root holds the "Clusters" node, which holds one node
 * per cluster in the order they are added. Below a cluster the features are grouped by the model's
 * grouping: by data file (a node per file with that file's features) or by feature identity (a
 * node per identity with the features carrying it). Files and identities are listed in their
 * natural order.
 */
public class ClusterTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = -4125536873493870352L;

	public static final String CLUSTERS_NODE_NAME = "Clusters";

	/**
	 * clear() replaces this node with a new one, so a reference taken before clear() no longer
	 * points into the tree.
	 */
	DefaultMutableTreeNode clustersNode;
	private MsClusterGrouping grouping;

	public ClusterTreeModel() {
		super(new DefaultMutableTreeNode("Correlation analysis results"));
		grouping = MsClusterGrouping.BY_DATA_FILE;
		clustersNode = new DefaultMutableTreeNode(CLUSTERS_NODE_NAME);
		((DefaultMutableTreeNode) getRoot()).add(clustersNode);
	}

	/**
	 * Grouping used for clusters added from now on; clusters already in the tree keep theirs until
	 * they are added again.
	 */
	public void setGrouping(MsClusterGrouping grouping) {
		this.grouping = grouping;
	}

	public DefaultMutableTreeNode getClustersNode() {
		return clustersNode;
	}

	/**
	 * The root node, where a walk over all nodes starts.
	 */
	public DefaultMutableTreeNode getFirstNode() {
		return (DefaultMutableTreeNode) getRoot();
	}

	/**
	 * Appends a node for the cluster, with its features grouped by the current grouping.
	 */
	public void addCluster(MsFeatureCluster cluster) {
		DefaultMutableTreeNode clusterNode = new DefaultMutableTreeNode(cluster);
		// Features without the grouping key (no identity, or no data file) sit directly below
		// the cluster node, after the groups.
		List<LCMSFeature> ungrouped = new ArrayList<>();
		if (MsClusterGrouping.BY_FEATURE_IDENTITY.equals(grouping)) {
			// The TreeMap orders groups by the identities' natural order, so identities must be
			// Comparable or the first insert throws ClassCastException.
			Map<MsFeatureIdentity, List<LCMSFeature>> identityMap = new TreeMap<>();
			for (LCMSFeature feature : cluster.getFeatures()) {
				if (feature.getPrimaryIdentity() != null) {
					identityMap.computeIfAbsent(feature.getPrimaryIdentity(), k -> new ArrayList<>()).add(feature);
				} else {
					ungrouped.add(feature);
				}
			}
			addGroups(clusterNode, identityMap);
		} else {
			// Data files must be Comparable, as the TreeMap sorts by natural order.
			Map<DataFile, List<LCMSFeature>> fileMap = new TreeMap<>();
			for (LCMSFeature feature : cluster.getFeatures()) {
				if (feature.getDataFile() != null) {
					fileMap.computeIfAbsent(feature.getDataFile(), k -> new ArrayList<>()).add(feature);
				} else {
					ungrouped.add(feature);
				}
			}
			addGroups(clusterNode, fileMap);
		}
		for (LCMSFeature feature : ungrouped) {
			clusterNode.add(new DefaultMutableTreeNode(feature));
		}
		// The subtree is built before insertion so this one insert event covers it; add() on nodes
		// already in the tree fires no events.
		insertNodeInto(clusterNode, clustersNode, clustersNode.getChildCount());
	}

	private static <K> void addGroups(DefaultMutableTreeNode clusterNode, Map<K, List<LCMSFeature>> groups) {
		for (Map.Entry<K, List<LCMSFeature>> group : groups.entrySet()) {
			DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group.getKey());
			for (LCMSFeature feature : group.getValue()) {
				groupNode.add(new DefaultMutableTreeNode(feature));
			}
			clusterNode.add(groupNode);
		}
	}

	/**
	 * The clusters in tree order.
	 */
	public MsFeatureCluster[] getClusters() {
		// Every child of the Clusters node must hold a cluster, or the cast fails.
		MsFeatureCluster[] clusters = new MsFeatureCluster[clustersNode.getChildCount()];
		for (int i = 0; i < clusters.length; i++) {
			clusters[i] = (MsFeatureCluster) ((DefaultMutableTreeNode) clustersNode.getChildAt(i)).getUserObject();
		}
		return clusters;
	}

	/**
	 * Removes every cluster node; the root and "Clusters" nodes stay.
	 */
	public void clearClusters() {
		clustersNode.removeAllChildren();
		// removeAllChildren fires no events; this tells the views to reload the subtree.
		nodeStructureChanged(clustersNode);
	}

	/**
	 * Resets the tree to the root and an empty "Clusters" node.
	 */
	public void clear() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
		root.removeAllChildren();
		// A new Clusters node is added, not the old one; see the field.
		clustersNode = new DefaultMutableTreeNode(CLUSTERS_NODE_NAME);
		root.add(clustersNode);
		nodeStructureChanged(root);
	}

	/**
	 * The cluster the node belongs to: the node's own cluster or that of the nearest cluster node
	 * above it; null for a null node and for nodes above the clusters.
	 */
	public MsFeatureCluster getClusterForNode(DefaultMutableTreeNode node) {
		DefaultMutableTreeNode current = node;
		while (current != null) {
			if (current.getUserObject() instanceof MsFeatureCluster) {
				return (MsFeatureCluster) current.getUserObject();
			}
			current = (DefaultMutableTreeNode) current.getParent();
		}
		return null;
	}

	/**
	 * The cluster holding the first node whose user object equals the given object, or null.
	 */
	public MsFeatureCluster findClusterByObject(Object object) {
		// Breadth first, so the shallowest match wins: a cluster or group node is found before a
		// feature deeper down.
		DefaultMutableTreeNode node = findNode(clustersNode, object);
		return node == null ? null : getClusterForNode(node);
	}

	/**
	 * The feature nodes whose feature belongs to the bin.
	 */
	public List<DefaultMutableTreeNode> getNodesForBin(IROAFeatureBin bin) {
		List<DefaultMutableTreeNode> nodes = new ArrayList<>();
		// The walk also visits the Clusters node itself, whose String user object never matches.
		Enumeration<?> enumeration = clustersNode.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
			Object userObject = node.getUserObject();
			if (userObject instanceof IROAFeature && bin.equals(((IROAFeature) userObject).getParentBin())) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * The node of the identity below the cluster's node, or null when either is not in the tree.
	 */
	public DefaultMutableTreeNode getNodeForIdentity(MsFeatureCluster cluster, MsFeatureIdentity identity) {
		DefaultMutableTreeNode clusterNode = findNode(clustersNode, cluster);
		// The search stays within this cluster's subtree, since the same identity can group
		// features in several clusters.
		return clusterNode == null ? null : findNode(clusterNode, identity);
	}

	/**
	 * Puts a node for newObject in the place of every node holding oldObject, taking over its
	 * children; used when an identity that groups features is replaced by another one.
	 */
	public void insertNode(Object oldObject, Object newObject) {
		// Nodes are collected before any change, because moving nodes during the enumeration would
		// upset it.
		List<DefaultMutableTreeNode> oldNodes = new ArrayList<>();
		Enumeration<?> enumeration = clustersNode.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
			// The Clusters node is never replaced, even when its name equals oldObject.
			if (node != clustersNode && node.getUserObject().equals(oldObject)) {
				oldNodes.add(node);
			}
		}
		for (DefaultMutableTreeNode oldNode : oldNodes) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) oldNode.getParent();
			// The index is read before removal so the new node takes the old node's place.
			int index = parent.getIndex(oldNode);
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newObject);
			// add() moves each child out of oldNode, so getFirstChild yields the next one each
			// time; these moves fire no events, while the remove and insert below do.
			while (oldNode.getChildCount() > 0) {
				newNode.add((DefaultMutableTreeNode) oldNode.getFirstChild());
			}
			removeNodeFromParent(oldNode);
			insertNodeInto(newNode, parent, index);
		}
	}

	private static DefaultMutableTreeNode findNode(DefaultMutableTreeNode start, Object object) {
		Enumeration<?> enumeration = start.breadthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
			// Nodes with a null user object are skipped.
			if (node.getUserObject() != null && node.getUserObject().equals(object)) {
				return node;
			}
		}
		return null;
	}
}
