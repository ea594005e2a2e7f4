package com.solleren.clusterfinder.gui.corr;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class FeaturePairTableModel extends ColumnTableModel {
}
