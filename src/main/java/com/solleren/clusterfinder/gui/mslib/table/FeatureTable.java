package com.solleren.clusterfinder.gui.mslib.table;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class FeatureTable extends BaseTable {
}
