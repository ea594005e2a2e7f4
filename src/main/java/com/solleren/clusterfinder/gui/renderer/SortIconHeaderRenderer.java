/*
 * Paints table header cells with text from the value's toString, the header's font and foreground,
 * and the look-and-feel header border. A sort arrow is added when the table's row sorter has this
 * column as its first sort key. getTableCellRendererComponent asks getSortIcon for the icon, and
 * getSortIcon asks getSortKey, which compares only the primary key, so secondary sort columns
 * never get an icon.
 */
package com.solleren.clusterfinder.gui.renderer;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Column header renderer that shows the header text with the look-and-feel's ascending or
 * descending icon on the column the table is sorted by.
 */
public class SortIconHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public SortIconHeaderRenderer() {
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.LEADING);
		setBackground(UIManager.getColor("TableHeader.background"));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JTableHeader header = table == null ? null : table.getTableHeader();
		if (header != null) {
			setForeground(header.getForeground());
			setFont(header.getFont());
		}
		setText(value == null ? "" : value.toString());
		setIcon(table == null ? null : getSortIcon(table, column));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}

	/**
	 * The table's primary sort key if it sorts by this view column, else null.
	 */
	protected RowSorter.SortKey getSortKey(JTable table, int column) {
		RowSorter<?> sorter = table.getRowSorter();
		List<? extends RowSorter.SortKey> keys = sorter == null ? List.of() : sorter.getSortKeys();
		// Sort keys hold model indexes, so the view column is converted first; after column 2 is
		// dragged to position 0, view column 0 compares as model column 2.
		if (keys.isEmpty() || keys.get(0).getColumn() != table.convertColumnIndexToModel(column))
			return null;
		return keys.get(0);
	}

	protected Icon getSortIcon(JTable table, int column) {
		RowSorter.SortKey key = getSortKey(table, column);
		if (key == null || key.getSortOrder() == SortOrder.UNSORTED)
			return null;
		// UNSORTED returned null above, so any order reaching this line is descending unless it is
		// ascending.
		return UIManager.getIcon(key.getSortOrder() == SortOrder.ASCENDING ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
	}
}
