package com.solleren.clusterfinder.gui.cf.binner.msms.library;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class PatternTableModel extends ColumnTableModel {
}
