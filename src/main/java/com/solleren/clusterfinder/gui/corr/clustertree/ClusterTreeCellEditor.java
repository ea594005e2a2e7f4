package com.solleren.clusterfinder.gui.corr.clustertree;

import javax.swing.tree.DefaultTreeCellEditor;

public class ClusterTreeCellEditor extends DefaultTreeCellEditor {
}
