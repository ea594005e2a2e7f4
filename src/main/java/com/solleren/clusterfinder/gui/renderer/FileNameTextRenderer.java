package com.solleren.clusterfinder.gui.renderer;

import javax.swing.table.DefaultTableCellRenderer;

public class FileNameTextRenderer extends DefaultTableCellRenderer {
}
