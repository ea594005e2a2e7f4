/*
 * Shows every assay-to-library pairing of a project in a multi-select table and turns the selected
 * rows back into libraries grouped by assay. loadLibraries refills the model and then re-fits the
 * column widths. getSelectedLibrariesByAssay reads the assay and library objects straight from the
 * selected cells.
 */
package com.solleren.clusterfinder.gui.libraryselection;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;

public class AssayLibraryTable extends BaseTable {

    private static final long serialVersionUID = -3650742614828559429L;
    private AssayLibraryTableModel model;

    public AssayLibraryTable() {
        model = new AssayLibraryTableModel();
        setModel(model);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The adjuster is built after setModel, so its first pass sizes the real columns.
        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
    }

    public void loadLibraries(ClusterFinderProject project) {
        model.loadLibraries(project);
        tca.adjustColumns();
    }

    public Map<AssayMethod, Collection<CompoundLibrary>> getSelectedLibrariesByAssay() {
        Map<AssayMethod, Collection<CompoundLibrary>> result = new TreeMap<>();
        if (getSelectedRowCount() == 0) {
            return result;
        }
        // Columns are found by header name, not by fixed position.
        int libraryColumnIndex = getColumnIndex(AssayLibraryTableModel.LIBRARY_NAME_COLUMN);
        int assayColumnIndex = getColumnIndex(AssayLibraryTableModel.ASSAY_COLUMN);
        for (int i : getSelectedRows()) {
            AssayMethod assay = (AssayMethod) getValueAt(i, assayColumnIndex);
            CompoundLibrary library = (CompoundLibrary) getValueAt(i, libraryColumnIndex);
            // Each assay gets one sorted set, so duplicate libraries collapse; for example, rows
            // (A,L1), (A,L2), (B,L1) give A=[L1,L2], B=[L1].
            if (!result.containsKey(assay)) {
                result.put(assay, new TreeSet<>());
            }
            result.get(assay).add(library);
        }
        return result;
    }

}
