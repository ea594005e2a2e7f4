package com.solleren.clusterfinder.gui.tree;

import javax.swing.tree.DefaultTreeModel;

public abstract class BaseTreeModel extends DefaultTreeModel {
}
