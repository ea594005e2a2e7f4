/*
 * Renders cells with the default look and colours, then swaps in the font given at construction.
 */
package com.solleren.clusterfinder.gui.table2.renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the cells of a column in the given font.
 */
public class FontRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Font font;

	public FontRenderer(Font font) {
		super();
		this.font = font;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Must follow the super call, which sets the table's font on each render.
		setFont(font);
		return this;
	}
}
