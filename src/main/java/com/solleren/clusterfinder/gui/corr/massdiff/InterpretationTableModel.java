package com.solleren.clusterfinder.gui.corr.massdiff;

import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class InterpretationTableModel extends ColumnTableModel {
}
