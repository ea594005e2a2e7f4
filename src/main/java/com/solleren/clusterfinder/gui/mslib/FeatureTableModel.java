package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class FeatureTableModel extends ColumnTableModel {
}
