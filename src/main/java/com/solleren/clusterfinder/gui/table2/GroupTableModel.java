/*
 * Table model that shows groups as a header row optionally followed by its member rows. setGroups
 * stores the groups and rebuildRows flattens them into the data vector, filling rowIsHeader and
 * rowGroupRef in parallel so each model row knows whether it is a header and which group it
 * belongs to. toggleGroup flips a group's expanded flag and rebuilds everything, and getValueAt
 * draws the expand arrow in the toggle column from those lists.
 */
package com.solleren.clusterfinder.gui.table2;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the column that shows the expand/collapse arrow of group headers.
     */
    public static final String TOGGLE_COLUMN_NAME = " ";

    /**
     * Groups start collapsed; the row list is copied, while the header array is kept as passed.
     */
    public static final class RowGroup {

        final Object[] header;
        final List<Object[]> rows;
        boolean expanded = false;

        public RowGroup(Object[] header, List<Object[]> rows) {
            this.header = header;
            this.rows = (rows != null) ? new ArrayList<>(rows) : new ArrayList<>();
        }

        boolean hasRows() {
            return !rows.isEmpty();
        }
    }

    private final List<RowGroup> allGroups = new ArrayList<>();
    private final List<Boolean> rowIsHeader = new ArrayList<>();
    private final List<RowGroup> rowGroupRef = new ArrayList<>();
    private boolean rebuilding = false;

    protected void setGroups(List<RowGroup> groups) {
        allGroups.clear();
        if (groups != null) {
            allGroups.addAll(groups);
        }
        rebuildRows();
    }

    public void toggleGroup(int modelRow) {
        if (modelRow < 0 || modelRow >= rowIsHeader.size()) {
            return;
        }
        if (!rowIsHeader.get(modelRow)) {
            return;
        }

        RowGroup g = rowGroupRef.get(modelRow);

        // Groups without member rows are never toggled, so their header shows no arrow and clicks
        // do nothing.
        if (g == null || !g.hasRows()) {
            return;
        }
        g.expanded = !g.expanded;
        rebuildRows();
    }

    public boolean isHeaderRow(int modelRow) {
        if (modelRow < 0 || modelRow >= rowIsHeader.size()) {
            return false;
        }
        return rowIsHeader.get(modelRow);
    }

    public boolean isExpandableRow(int modelRow) {
        if (!isHeaderRow(modelRow)) {
            return false;
        }

        RowGroup g = rowGroupRef.get(modelRow);
        return g != null && g.hasRows();
    }

    public boolean isGroupExpanded(int modelRow) {
        if (!isHeaderRow(modelRow)) {
            return false;
        }
        RowGroup g = rowGroupRef.get(modelRow);
        return g != null && g.expanded;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The toggle column is looked up by name on each call; without one, every cell comes from
        // the data vector.
        int toggleCol = getColumnIndex(TOGGLE_COLUMN_NAME);
        if (toggleCol >= 0 && col == toggleCol && row >= 0 && row < rowIsHeader.size()) {
            if (!rowIsHeader.get(row)) {
                return "";
            }
            RowGroup g = rowGroupRef.get(row);
            if (g == null || !g.hasRows()) {
                return "";
            }
            return g.expanded ? "\u25bc" : "\u25b6";
        }
        return super.getValueAt(row, col);
    }

    /**
     * Setting the row count to zero also drops all groups.
     */
    @Override
    public void setRowCount(int numRows) {
        // A rebuild in progress sets rebuilding, so a zero count then reaches the superclass
        // instead of clearing groups.
        if (numRows == 0 && !rebuilding) {
            allGroups.clear();
            rowIsHeader.clear();
            rowGroupRef.clear();
            dataVector.clear();
            this.fireTableDataChanged();
            return;

        }
        super.setRowCount(numRows);
    }

    private void rebuildRows() {
        rebuilding = true;
        try {
            rowIsHeader.clear();
            rowGroupRef.clear();
            // All three lists are refilled together to keep their indexes aligned, e.g. group A
            // expanded with 3 rows and B collapsed give rows 0 to 3 for A and row 4 for B's
            // header, with rowGroupRef holding A four times then B.
            dataVector.clear();

            for (RowGroup group : allGroups) {
                // header row
                dataVector.add(convertToVector(group.header));
                rowIsHeader.add(Boolean.TRUE);
                rowGroupRef.add(group);

                if (group.expanded && group.hasRows()) {
                    for (Object[] r : group.rows) {
                        dataVector.add(convertToVector(r));
                        rowIsHeader.add(Boolean.FALSE);
                        rowGroupRef.add(group);
                    }
                }
            }
        } finally {
            rebuilding = false;
        }

        this.fireTableDataChanged();
    }

}
