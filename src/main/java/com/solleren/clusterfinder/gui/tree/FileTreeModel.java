package com.solleren.clusterfinder.gui.tree;

import javax.swing.tree.DefaultTreeModel;

public class FileTreeModel extends DefaultTreeModel {
}
