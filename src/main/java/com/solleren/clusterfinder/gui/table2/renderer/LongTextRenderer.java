package com.solleren.clusterfinder.gui.table2.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows long text wrapped at word boundaries over as many lines as the column width needs.
 */
public class LongTextRenderer extends JTextArea implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public LongTextRenderer() {
		super();
		setLineWrap(true);
		setWrapStyleWord(true);
		// Without opacity the background chosen per cell below would not be painted.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// One component paints every cell, so colours, font and text are set on each call and none
		// carry over from the last cell.
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setFont(table.getFont());
		setText(value == null ? "" : value.toString());
		// The width is set first so the preferred height counts the wrapped lines.
		setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		return this;
	}
}
