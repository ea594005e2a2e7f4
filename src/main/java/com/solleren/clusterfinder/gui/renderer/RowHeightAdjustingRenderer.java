/*
 * Renders a FeatureTextAnnotation by its text, and any other value as it is, through the wrapping
 * long-text renderer. It then sets the row to the rendered component's preferred height, never
 * lower than the table's default row height.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.gui.table2.renderer.LongTextRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Shows wrapped text (an annotation's text) and makes its row tall enough for all of its lines.
 */
public class RowHeightAdjustingRenderer extends LongTextRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Object text = value instanceof FeatureTextAnnotation ? ((FeatureTextAnnotation) value).getText() : value;
		super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		// Example: a preferred height of 48 in a table with row height 16 gives 48; a preferred
		// height of 10 gives 16.
		int height = Math.max(getPreferredSize().height, table.getRowHeight());
		// setRowHeight resizes and repaints the table on every call, so it is skipped when the
		// height already matches. Otherwise each paint would request another one.
		if (table.getRowHeight(row) != height)
			table.setRowHeight(row, height);
		return this;
	}
}
