/*
 * Makes table columns render with one horizontal alignment by wrapping each column's header and
 * cell renderers in a decorator. The decorator asks the original renderer for its component, then
 * changes that component's alignment. The constructor wraps every column present at that time. As
 * a column model listener, it also wraps each column added later, but only once it has been
 * registered with the table's column model. Wrapping checks for an existing decorator, so
 * installing twice on the same column does not stack wrappers.
 */
package com.solleren.clusterfinder.gui.helpers.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ColumnAlignmentListener implements TableColumnModelListener {

	private final JTable table;
	private final int alignment;

	/**
	 * Wraps the existing columns at once; the alignment is kept for columns that arrive later
	 * through columnAdded.
	 */
	public ColumnAlignmentListener(JTable table, int alignment) {
		this.table = table;
		this.alignment = alignment;
		installAll(table, alignment);
	}

	/**
	 * Columns are visited by view index, from 0 to getColumnCount() - 1; an empty table installs
	 * nothing.
	 */
	public static void installAll(JTable table, int alignMode) {
		for (int column = 0; column < table.getColumnCount(); column++) {
			installColumn(table, column, alignMode);
		}
	}

	public static void installColumn(JTable table, int column, int alignMode) {
		final TableColumn tc = table.getColumnModel().getColumn(column);

		// A column without its own header renderer falls back to the header's default renderer, so
		// that shared renderer becomes the delegate.
		TableCellRenderer oldRenderer = tc.getHeaderRenderer();
		if (oldRenderer == null)
			oldRenderer = table.getTableHeader().getDefaultRenderer();
		// Skips columns that are already wrapped, so repeated installs keep the first alignment
		// and do not nest decorators.
		if (!(oldRenderer instanceof AlignedRenderer))
			tc.setHeaderRenderer(new AlignedRenderer(oldRenderer, alignMode));

		oldRenderer = tc.getCellRenderer();
		if (oldRenderer == null)
			oldRenderer = table.getDefaultRenderer(table.getColumnClass(column));
		if (!(oldRenderer instanceof AlignedRenderer))
			tc.setCellRenderer(new AlignedRenderer(oldRenderer, alignMode));
	}

	/**
	 * Decorator that delegates all rendering and only adjusts alignment afterwards.
	 */
	private static class AlignedRenderer implements TableCellRenderer {
		private final TableCellRenderer delegate;
		private final int alignment;

		private AlignedRenderer(TableCellRenderer delegate, int alignment) {
			this.delegate = delegate;
			this.alignment = alignment;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			final Component c = delegate.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			// Only DefaultTableCellRenderer components can take an alignment; any other component
			// is returned unchanged.
			if (c instanceof DefaultTableCellRenderer)
				((DefaultTableCellRenderer) c)
						.setHorizontalAlignment(alignment);
			return c;
		}
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
		// getToIndex() gives the index at which the new column was inserted.
		installColumn(this.table, e.getToIndex(), this.alignment);
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
