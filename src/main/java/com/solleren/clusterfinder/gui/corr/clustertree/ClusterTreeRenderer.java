/*
 * Draws each node of the cluster tree. The default renderer first sets the text, selection colours
 * and default icon; then the node's user object chooses the icon, the bold font for clusters and
 * the RT text for features. One renderer component is reused for every row, so each call starts
 * again from the plain font. Both fonts are fixed when the renderer is built.
 */
package com.solleren.clusterfinder.gui.corr.clustertree;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer of the correlation cluster tree: an icon per node kind (locked clusters have their
 * own), clusters in bold, and features with their retention time.
 */
public class ClusterTreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -6470916451290716022L;

	private static final Icon clusterIcon = SwingComponents.loadSizedIcon("cluster", 16);
	private static final Icon lockedClusterIcon = SwingComponents.loadSizedIcon("locked", 16);
	private static final Icon fileIcon = SwingComponents.loadSizedIcon("File", 16);
	private static final Icon identityIcon = SwingComponents.loadSizedIcon("compound", 16);
	private static final Icon binFeatureIcon = SwingComponents.loadSizedIcon("IROAIcon", 16);
	private static final Icon featureIcon = SwingComponents.loadSizedIcon("spectrumicon", 16);

	private final Font plainFont;
	private final Font boldFont;

	public ClusterTreeRenderer() {
		super();
		// The plain font is the look and feel's label font at construction time; the bold one is
		// derived once, so painting creates no fonts.
		plainFont = new JLabel().getFont();
		boldFont = plainFont.deriveFont(Font.BOLD);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// Reset on every call: the component is shared by all rows, and without this a cluster
		// row's bold font would carry over to the rows painted after it.
		setFont(plainFont);
		// Assumes the tree's nodes are DefaultMutableTreeNode, as ClusterTreeModel builds them;
		// any other node type throws ClassCastException here.
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();

		if (userObject instanceof MsFeatureCluster) {
			MsFeatureCluster cluster = (MsFeatureCluster) userObject;
			setIcon(cluster.isLocked() ? lockedClusterIcon : clusterIcon);
			setFont(boldFont);
		}
		if (userObject instanceof DataFile) {
			setIcon(fileIcon);
		}
		if (userObject instanceof MsFeatureIdentity) {
			setIcon(identityIcon);
		}
		// Features show their retention time after the name; features of an IROA bin get the bin
		// icon.
		if (userObject instanceof MsFeature) {
			MsFeature feature = (MsFeature) userObject;
			setIcon(feature instanceof IROAFeature ? binFeatureIcon : featureIcon);
			setText(feature.getName() + " | RT " + ClusterFinderConfiguration.getRtFormat().format(feature.getRt()));
		}
		return this;
	}
}
