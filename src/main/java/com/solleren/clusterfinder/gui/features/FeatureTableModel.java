package com.solleren.clusterfinder.gui.features;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class FeatureTableModel extends ColumnTableModel {
}
