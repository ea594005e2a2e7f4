/*
 * Table view of the project's standard libraries, backed by its own model.
 */
package com.solleren.clusterfinder.gui.libraryselection;

import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.BaseTable;

public class ProjectLibraryTable extends BaseTable {

    private static final long serialVersionUID = -3650742614828559429L;
    private ProjectLibraryTableModel model;

    public ProjectLibraryTable() {
        model = new ProjectLibraryTableModel();
        setModel(model);
    }

    /**
     * Reloads the rows only; column widths are not re-adjusted afterwards.
     */
    public void loadLibraries(ClusterFinderProject project) {
        model.loadLibraries(project);
    }

}
