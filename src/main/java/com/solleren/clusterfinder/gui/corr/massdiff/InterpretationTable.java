package com.solleren.clusterfinder.gui.corr.massdiff;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class InterpretationTable extends BaseTable {
}
