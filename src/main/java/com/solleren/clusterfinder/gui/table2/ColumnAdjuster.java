package com.solleren.clusterfinder.gui.table2;

import com.solleren.clusterfinder.gui.helpers.table.ColumnWidthAdjuster;

import java.util.Collection;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Fits the table's columns to their header and cell contents on request, plus a spacing in
 * pixels (6 unless set).
 */
public class ColumnAdjuster extends ColumnWidthAdjuster {

	private final JTable table;
	private int spacing = 6;

	public ColumnAdjuster(JTable table) {
		super(table);
		this.table = table;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void adjustColumns() {
		// An empty set means every visible column is fitted.
		adjustColumns(Set.of());
	}

	/**
	 * Fits every visible column except those whose view index is among the fixed ones.
	 */
	public void adjustColumns(Collection<Integer> fixedColumns) {
		for (int column = 0; column < table.getColumnCount(); column++) {
			// Indexes are view positions, so hiding or moving a column changes which column an
			// index refers to.
			if (fixedColumns.contains(column))
				continue;
			resizeColumnAuto(table, column);
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			// Spacing is added after fitting; with the default, a column fitted to 80 pixels
			// becomes 86.
			tableColumn.setPreferredWidth(tableColumn.getPreferredWidth() + spacing);
		}
	}
}
