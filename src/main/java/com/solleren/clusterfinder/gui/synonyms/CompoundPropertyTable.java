package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.gui.table2.BaseTable;

public class CompoundPropertyTable extends BaseTable {
}
