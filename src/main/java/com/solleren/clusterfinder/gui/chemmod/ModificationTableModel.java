package com.solleren.clusterfinder.gui.chemmod;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class ModificationTableModel extends ColumnTableModel {
}
