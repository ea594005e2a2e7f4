package com.solleren.clusterfinder.gui.renderer;

import javax.swing.table.TableCellRenderer;

public class HeaderRenderer implements TableCellRenderer {
}
