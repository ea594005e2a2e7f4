package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class ElementsTable extends BaseTable {
}
