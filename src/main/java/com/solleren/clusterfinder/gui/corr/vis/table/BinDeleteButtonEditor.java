package com.solleren.clusterfinder.gui.corr.vis.table;

import javax.swing.DefaultCellEditor;

public class BinDeleteButtonEditor extends DefaultCellEditor {
}
