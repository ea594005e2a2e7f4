package com.solleren.clusterfinder.gui.corr.clustertree;

import javax.swing.tree.DefaultTreeCellRenderer;

public class ClusterTreeRenderer extends DefaultTreeCellRenderer {
}
