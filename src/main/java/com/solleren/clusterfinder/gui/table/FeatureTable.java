package com.solleren.clusterfinder.gui.table;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class FeatureTable extends BaseTable {
}
