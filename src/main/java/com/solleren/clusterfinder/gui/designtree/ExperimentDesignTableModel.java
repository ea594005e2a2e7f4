package com.solleren.clusterfinder.gui.designtree;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class ExperimentDesignTableModel extends ColumnTableModel {
}
