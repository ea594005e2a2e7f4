package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class SampleTable extends BaseTable {
}
