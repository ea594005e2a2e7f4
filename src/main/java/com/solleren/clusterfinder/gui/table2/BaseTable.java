package com.solleren.clusterfinder.gui.table2;

import javax.swing.JTable;

public abstract class BaseTable extends JTable {
}
