package com.solleren.clusterfinder.gui.dock;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class IdentityTable extends BaseTable {
}
