/*
 * Lists the standard libraries the project uses, each with its compound count.
 */
package com.solleren.clusterfinder.gui.libraryselection;

import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.ClusterFinderCore;

public class ProjectLibraryTableModel extends ColumnTableModel {

    private static final long serialVersionUID = -8544247739959301358L;
    public static final String LIBRARY_NAME_COLUMN = "Library name";
    public static final String SIZE_COLUMN = "Size";

    public ProjectLibraryTableModel() {

        columnArray = new ColumnInfo[]{
            new ColumnInfo(LIBRARY_NAME_COLUMN, StandardLibrary.class, false),
            new ColumnInfo(SIZE_COLUMN, Integer.class, false)
        };
    }

    public void loadLibraries(ClusterFinderProject project) {
        // Rows are cleared first, so a reload replaces the previous list.
        setRowCount(0);
        // Keeps a core standard library only when the project's MLS library collection contains
        // its dataset id. The size is the compound count taken at load time, so later changes show
        // only after the next load.
        ClusterFinderCore.getStandardLibraries().stream()
                .filter(l -> project.getMlsLibraries().contains(l.getDatasetId()))
                .forEach(l -> super.addRow(new Object[]{l, l.getLibraryCompounds().size()}));
    }

}
