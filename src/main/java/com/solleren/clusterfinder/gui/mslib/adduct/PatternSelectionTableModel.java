package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class PatternSelectionTableModel extends ColumnTableModel {
}
