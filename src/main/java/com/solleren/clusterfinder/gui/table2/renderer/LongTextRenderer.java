package com.solleren.clusterfinder.gui.table2.renderer;

import javax.swing.table.DefaultTableCellRenderer;

public class LongTextRenderer extends DefaultTableCellRenderer {
}
