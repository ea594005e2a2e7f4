package com.solleren.clusterfinder.gui.corr;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class ClusterFeatureTable extends BaseTable {
}
