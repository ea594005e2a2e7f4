package com.solleren.clusterfinder.gui.table2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model that finds columns by their header name and can hide columns and show them again.
 * A hidden column leaves the model's visible columns but is still found by name, and it returns to
 * its place among the visible columns when shown again.
 */
public class NamedColumnModel extends DefaultTableColumnModel {

	private static final long serialVersionUID = 1L;

	/** All columns, visible or hidden, in their display order. */
	private final List<TableColumn> allColumns = new ArrayList<>();

	@Override
	public void addColumn(TableColumn column) {
		// setColumnVisible calls super.addColumn directly, so showing a hidden column does not
		// enter it here twice.
		allColumns.add(column);
		super.addColumn(column);
	}

	/**
	 * Removes the column for good, whether it is visible or hidden.
	 */
	@Override
	public void removeColumn(TableColumn column) {
		allColumns.remove(column);
		// For a hidden column the super call finds nothing to remove; removing it from the full
		// list is what drops it.
		super.removeColumn(column);
	}

	@Override
	public void moveColumn(int columnIndex, int newIndex) {
		// Keeps the order of all columns in step with the visible ones.
		if (columnIndex == newIndex) {
			super.moveColumn(columnIndex, newIndex);
			return;
		}
		TableColumn moved = getColumn(columnIndex);
		TableColumn target = getColumn(newIndex);
		allColumns.remove(moved);
		// Example: full A H B C with H hidden, visible A B C. Moving A from 0 to 2 removes A,
		// giving H B C, and inserts it after C: H B C A. Moving C from 2 to 0 inserts it before A:
		// C A H B.
		allColumns.add(allColumns.indexOf(target) + (newIndex > columnIndex ? 1 : 0), moved);
		super.moveColumn(columnIndex, newIndex);
	}

	/**
	 * The column whose header is the given name (ignoring case), visible or hidden; null if there
	 * is none.
	 */
	public TableColumn getColumnByName(String name) {
		for (TableColumn column : allColumns) {
			// TableColumn falls back to the header value when no identifier is set. The name must
			// not be null.
			if (name.equalsIgnoreCase(String.valueOf(column.getIdentifier())))
				return column;
		}
		return null;
	}

	public TableColumn getColumnById(String name) {
		return getColumnByName(name);
	}

	public TableColumn getColumn(String name) {
		return getColumnByName(name);
	}

	public boolean isColumnVisible(TableColumn column) {
		// tableColumns holds only the visible columns of DefaultTableColumnModel.
		return tableColumns.contains(column);
	}

	public boolean isVisible(TableColumn column) {
		return isColumnVisible(column);
	}

	/**
	 * Hides the column or shows it again at its place among the visible columns.
	 */
	public void setColumnVisible(TableColumn column, boolean visible) {
		// Unknown columns, and columns already in the asked state, are ignored.
		if (!allColumns.contains(column) || visible == isColumnVisible(column))
			return;
		if (!visible) {
			// The super call keeps the column in the full list, so it can be found by name and
			// shown again.
			super.removeColumn(column);
			return;
		}
		// The new place is after the visible columns that come before it in the full order.
		int position = 0;
		for (TableColumn other : allColumns) {
			if (other == column)
				break;
			if (isColumnVisible(other))
				position++;
		}
		super.addColumn(column);
		// Example: full A H B C, showing H gives position 1. H is added at index 3 and moved to 1,
		// giving visible A H B C.
		super.moveColumn(getColumnCount() - 1, position);
	}

	/**
	 * All columns, visible or hidden, in display order.
	 */
	public List<TableColumn> getAllColumns() {
		return new ArrayList<>(allColumns);
	}

	/**
	 * Removes every column, the hidden ones too.
	 */
	public void removeAllColumns() {
		allColumns.clear();
		// allColumns is already empty, so the super calls only remove the visible columns.
		while (getColumnCount() > 0)
			super.removeColumn(getColumn(0));
	}
}
