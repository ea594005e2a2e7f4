package com.solleren.clusterfinder.gui.corr.vis.table;

import javax.swing.plaf.basic.BasicLabelUI;

public class SortHeaderLabelUI extends BasicLabelUI {
}
