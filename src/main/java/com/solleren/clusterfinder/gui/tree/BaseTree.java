package com.solleren.clusterfinder.gui.tree;

import javax.swing.JTree;

public abstract class BaseTree extends JTree {
}
