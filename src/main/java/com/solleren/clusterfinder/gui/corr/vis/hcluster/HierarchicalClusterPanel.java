package com.solleren.clusterfinder.gui.corr.vis.hcluster;

import javax.swing.JPanel;

public class HierarchicalClusterPanel extends JPanel {
}
