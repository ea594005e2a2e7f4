/*
 * Table model whose column count, names, classes and editability all come from the columnArray of
 * ColumnInfo entries, which starts empty so a fresh model has no columns until a subclass fills
 * it. Rows live in the inherited data vector, and addRows appends a batch and fires one insert
 * event.
 */
package com.solleren.clusterfinder.gui.table2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A column based table model that uses column info to
 * define columns.
 */
public class ColumnTableModel extends DefaultTableModel {

    private static final long serialVersionUID = -2434174808937948792L;
    protected ColumnInfo[] columnArray = new ColumnInfo[0];

    @Override
    public Class<?> getColumnClass(int i) {
        return columnArray[i].columnClass;
    }

    @Override
    public int getColumnCount() {
        return columnArray.length;
    }

    @Override
    public String getColumnName(int i) {
        return columnArray[i].name;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return columnArray[col].editable;
    }

    /**
     * Case-insensitive search that keeps scanning, so with duplicate names the last match wins;
     * returns -1 when nothing matches.
     */
    public int getColumnIndex(String name) {
        int idx = -1;
        for (int i = 0; i < columnArray.length; i++) {
            if (name.equalsIgnoreCase(columnArray[i].name)) {
                idx = i;
            }
        }

        return idx;
    }

    public void addRows(List<Object[]> rows) {
        // Row count before the batch, so with 3 existing rows and 2 added the event covers rows 3
        // to 4.
        int row = this.getRowCount();
        List<Vector> vecs = new ArrayList<>();

        rows.stream().forEach((r) -> {
            vecs.add(this.convertToVector(r));

        });
        this.dataVector.addAll(vecs);
        this.fireTableRowsInserted(row, this.getRowCount() - 1);
    }
}
