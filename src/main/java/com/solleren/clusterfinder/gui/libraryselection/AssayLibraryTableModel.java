/*
 * Builds the rows of the assay-library table from the project's assays, showing each library's
 * type, polarity and a size taken from a database count keyed by library id. loadLibraries clears
 * the rows and fetches the counts once. It then adds one row for each assay and library pair.
 */
package com.solleren.clusterfinder.gui.libraryselection;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Map;

public class AssayLibraryTableModel extends ColumnTableModel {

    private static final long serialVersionUID = -8544247739959301358L;

    public static final String ASSAY_COLUMN = "Assay";
    public static final String LIBRARY_NAME_COLUMN = "Library name";
    public static final String LIBRARY_TYPE_COLUMN = "Library type";
    public static final String POLARITY_COLUMN = "Polarity";
    public static final String SIZE_COLUMN = "Size";

    public AssayLibraryTableModel() {

        columnArray = new ColumnInfo[]{
            new ColumnInfo(ASSAY_COLUMN, AssayMethod.class, false),
            new ColumnInfo(LIBRARY_NAME_COLUMN, CompoundLibrary.class, false),
            new ColumnInfo(LIBRARY_TYPE_COLUMN, MsLibraryType.class, false),
            new ColumnInfo(POLARITY_COLUMN, Polarity.class, false),
            new ColumnInfo(SIZE_COLUMN, Integer.class, false)
        };
    }

    public void loadLibraries(ClusterFinderProject project) {
        // Clearing first means repeated loads replace the rows rather than append to them.
        setRowCount(0);
        Map<String, Integer> libraryCounts = null;
        try {
            libraryCounts = LibraryDao.countComponentTargetsByLibrary();
        } catch (Exception ex) {
            // If the count query fails, the table is left empty, because the rows were already
            // cleared.
            ex.printStackTrace();
            return;
        }
        // A library linked to two assays appears as two rows.
        for (AssayMethod method : project.getAssays()) {
            for (CompoundLibrary library : project.getCompoundLibrariesForMethod(method)) {
                // Size is the count stored under the library's id; an id missing from the counts
                // gives null in standard Map implementations.
                super.addRow(new Object[]{
                    method,
                    library,
                    library.getLibraryType(),
                    library.getPolarity(),
                    libraryCounts.get(library.getLibraryId())
                });
            }
        }
    }

}
