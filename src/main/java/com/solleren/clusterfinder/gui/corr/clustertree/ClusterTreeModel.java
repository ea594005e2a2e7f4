package com.solleren.clusterfinder.gui.corr.clustertree;

import javax.swing.tree.DefaultTreeModel;

public class ClusterTreeModel extends DefaultTreeModel {
}
