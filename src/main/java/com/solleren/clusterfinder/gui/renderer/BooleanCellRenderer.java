/*
 * Renders a boolean table cell by reusing one centered radio button for every cell, setting its
 * colours and its checked state before returning it.
 */
package com.solleren.clusterfinder.gui.renderer;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a boolean cell as a centered radio button, as RadioButtonCellEditor edits it; null shows
 * unselected.
 */
public class BooleanCellRenderer extends JRadioButton implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public BooleanCellRenderer() {
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Colours follow the table's selection state so the button blends into a highlighted row;
		// anything but Boolean.TRUE, null included, shows unchecked.
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setSelected(Boolean.TRUE.equals(value));
		return this;
	}
}
