package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class FeatureTable extends BaseTable {
}
