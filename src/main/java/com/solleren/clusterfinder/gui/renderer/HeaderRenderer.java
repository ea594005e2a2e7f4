package com.solleren.clusterfinder.gui.renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints a cell like a column header: centered bold text on the header background with the
 * header cell border, for row labels in the table body.
 */
public class HeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public HeaderRenderer() {
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Selection and focus are passed as false, so a selected row's label keeps the header
		// look.
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		setBackground(UIManager.getColor("TableHeader.background"));
		setForeground(UIManager.getColor("TableHeader.foreground"));
		// The bold font is derived from the table's font on every call, so it follows font
		// changes.
		setFont(table.getFont().deriveFont(Font.BOLD));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
