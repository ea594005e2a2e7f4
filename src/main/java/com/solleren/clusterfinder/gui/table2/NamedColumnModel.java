package com.solleren.clusterfinder.gui.table2;

import javax.swing.table.DefaultTableColumnModel;

public class NamedColumnModel extends DefaultTableColumnModel {
}
