package com.solleren.clusterfinder.gui.helpers.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sets each column's preferred width to the widest of its header and cell renderings, and updates
 * it again when the table or column model changes. It must be registered as a listener to react to
 * those changes.
 */
public class ColumnWidthAdjuster implements TableColumnModelListener, TableModelListener {
  
  private final JTable table;
  /**
   * Above this row count, only three rows are sampled per column.
   */
  private final int rowLimit;
  
  /**
   * Default row count limit we are using to adjust column width. For all tables with less rows,
   * we determine column width using all the cell values in the column. Otherwise, we only check
   * the first, middle, and last row.
   */
  public static final int DEFAULT_ROW_LIMIT = 10000;
  
  /**
   * Adjusts the column widths of the table, and as a listener adjusts them again each time the
   * table model or column model changes.
   * Also changes column width according to visibility, i.e. if a column is hidden and afterwards
   * is made visible again, we apply the best fit width to it again
   */
  public ColumnWidthAdjuster(JTable table) {
    this(table, DEFAULT_ROW_LIMIT);
  }
  
  /**
   * Adjusts the column widths of the table, and as a listener adjusts them again each time the
   * table model or column model changes.
   * Also changes column width according to visibility, i.e. if a column is hidden and afterwards
   * is made visible again, we apply the best fit width to it again
   */
  public ColumnWidthAdjuster(JTable table, int rowLimit) {
    this.table = table;
    this.rowLimit = rowLimit;
    // Sizes columns once right away, using the table's current row count against the default limit
    // rather than rowLimit.
    autoResizeColumns(table);
  }
  
  @Override
  public void tableChanged(TableModelEvent event) {
    // Ignore structure changes
    if (event.getFirstRow() == TableModelEvent.HEADER_ROW) {
      return;
    }
    
    // Defer column width calculations until after the table processes the event
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        boolean isSmall = table.getRowCount() <= rowLimit;
        
        if (event.getColumn() == TableModelEvent.ALL_COLUMNS) {
          // All columns may have changed
          resizeAllColumns(table, isSmall);
        } else {
          // Update specified column
          int viewColumn = table.convertColumnIndexToView(event.getColumn());
          if (viewColumn != -1) {
            resizeColumn(table, viewColumn, isSmall);
          }
        }
      }
    });
  }
  
  @Override
  public void columnMarginChanged(ChangeEvent arg0) {
    
  }
  
  @Override
  public void columnMoved(TableColumnModelEvent arg0) {
  }
  
  @Override
  public void columnAdded(TableColumnModelEvent event) {
    // A column has been added
    boolean isSmall = table.getRowCount() <= rowLimit;
    // getToIndex is the position of the new column in the view.
    resizeColumn(table, event.getToIndex(), isSmall);
  }
  
  @Override
  public void columnRemoved(TableColumnModelEvent arg0) {
  }
  
  @Override
  public void columnSelectionChanged(ListSelectionEvent arg0) {
  }
  
  /**
   * Adjust the widths of all the columns in the table
   *
   * @param table the table to adjust
   */
  public static void autoResizeColumns(JTable table) {
    resizeAllColumns(table, isSmallTable(table));
  }
  
  /**
   * Adjust the widths of all the columns in the table
   *
   * @param table the table to adjust
   */
  public static void resizeAllColumns(JTable table, boolean isSmallTable) {
    for (int column = 0; column < table.getColumnCount(); column++) {
      resizeColumn(table, column, isSmallTable);
    }
  }
  
  /**
   * Adjust the width of the specified column in the table
   *
   * @param table the table to adjust
   * @param column the column index to adjust
   */
  public static void resizeColumnAuto(JTable table, int column) {
    resizeColumn(table, column, isSmallTable(table));
  }
  
  /**
   * Adjust the width of the specified column in the table
   *
   * @param table the table to adjust
   * @param column the column index to adjust
   * @param isSmallTable is it ok to iterate through all values
   *   at the column to get the best width
   */
  public static void resizeColumn(JTable table, int column, boolean isSmallTable) {
    
    // The column is a view index into the column model.
    TableColumn tableColumn = table.getColumnModel().getColumn(column);
    
    TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
    // account for default header renderer
    if (headerRenderer == null) {
      headerRenderer = table.getTableHeader().getDefaultRenderer();
    }
    
    // Get initial header width
    int preferredWidth = 0;
    // Row 0 is passed for the header; the default renderer does not depend on it.
    Component c = headerRenderer.getTableCellRendererComponent(
        table, tableColumn.getHeaderValue(), false, false, 0, column);
    Dimension headerDim = c.getPreferredSize();
    preferredWidth = Math.max(preferredWidth, headerDim.width);
    
    // Get preferred width based on cell data (sampling or whole column)
    if (isSmallTable) {
      for (int row = 0; row < table.getRowCount(); row++) {
        preferredWidth = Math.max(preferredWidth, getCellPreferredWidth(table, row, column));
      }
      
    } else { // sample just 3 values
      // Samples the first, middle and last rows. For 20000 rows these are 0, 10000 and 19999. With
      // 0 rows this gives -1, but small tables never reach this branch, because 0 is below the
      // limit.
      int[] testedRows = { 0, table.getRowCount() / 2, table.getRowCount() - 1 };
      for (int testedRowNum : testedRows) {
        preferredWidth = Math.max(preferredWidth, getCellPreferredWidth(table, testedRowNum, column));
      }
    }
    
    // One pixel of padding, so the text is not cut off at the edge.
    preferredWidth += 1; // add some padding
    tableColumn.setPreferredWidth(preferredWidth);
  }
  
  public static int getCellPreferredWidth(JTable table, int row, int column) {
    TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
    
    Object value = table.getValueAt(row, column);
    Component comp = cellRenderer.getTableCellRendererComponent(
        table, value, false, false, row, column);
    return comp.getPreferredSize().width;
  }
  
  private static boolean isSmallTable(final JTable table) {
    return table.getRowCount() <= DEFAULT_ROW_LIMIT;
  }
  
}
