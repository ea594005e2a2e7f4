/*
 * Multi-select table that lists, for each assay of the current project, each regular library of
 * matching polarity, with a flag showing whether it is already assigned.
 * getSelectedLibrariesByAssay gathers only the selected rows that are not yet assigned, grouped by
 * assay. Its result therefore holds just the new assignments.
 */
package com.solleren.clusterfinder.gui.libraryselection.assign;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.AssayMethodRenderer;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.NameCellRenderer;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;

public class AssignLibraryTable extends BaseTable {

    private static final long serialVersionUID = 9170780701186760275L;
    private AssignLibraryTableModel model;

    public AssignLibraryTable() {
        model = new AssignLibraryTableModel();
        setModel(model);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Renderers are bound by header text, which must equal the model's column constants.
        columnModel.getColumnByName("Assigned").setCellRenderer(new BooleanCellRenderer());
        columnModel.getColumnByName("Library name").setCellRenderer(new NameCellRenderer());
        columnModel.getColumnByName("Assay method").setCellRenderer(new AssayMethodRenderer());

        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
    }

    /**
     * Rebuilds the rows from the current project, then re-fits the column widths to the new
     * content.
     */
    public void reload() {
        model.reload();
        tca.adjustColumns();
    }

    /**
     * Returns an empty map when nothing is selected or when every selected row is already
     * assigned.
     */
    public Map<AssayMethod, Collection<CompoundLibrary>> getSelectedLibrariesByAssay() {
        Map<AssayMethod, Collection<CompoundLibrary>> result = new TreeMap<>();
        if (getSelectedRowCount() == 0) {
            return result;
        }
        // Columns are looked up by header name rather than by fixed position.
        int libraryColumnIndex = getColumnIndex(AssignLibraryTableModel.LIBRARY_NAME_COLUMN);
        int assayColumnIndex = getColumnIndex(AssignLibraryTableModel.ASSAY_METHOD_COLUMN);
        int assignedColumnIndex = getColumnIndex(AssignLibraryTableModel.ASSIGNED_COLUMN);
        for (int i : getSelectedRows()) {
            // rows already assigned to the assay are skipped
            if ((Boolean) getValueAt(i, assignedColumnIndex)) {
                continue;
            }
            AssayMethod assay = (AssayMethod) getValueAt(i, assayColumnIndex);
            CompoundLibrary library = (CompoundLibrary) getValueAt(i, libraryColumnIndex);
            // Each assay gets a sorted set that drops duplicates; selecting (A,L1 unassigned),
            // (A,L2 assigned) and (B,L1 unassigned) yields A=[L1], B=[L1].
            if (!result.containsKey(assay)) {
                result.put(assay, new TreeSet<>());
            }
            result.get(assay).add(library);
        }
        return result;
    }

}
