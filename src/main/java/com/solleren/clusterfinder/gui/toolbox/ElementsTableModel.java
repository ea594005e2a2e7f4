package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class ElementsTableModel extends ColumnTableModel {
}
