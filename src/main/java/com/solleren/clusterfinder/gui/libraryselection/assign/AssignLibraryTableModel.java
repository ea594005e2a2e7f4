/*
 * Builds the rows for the assignment table. For every assay in the current project, it adds each
 * regular library of the assay's polarity, in sorted order, with a flag for whether the project
 * already links that library to the assay. Library lists are fetched from the database once per
 * polarity and shared across assays.
 */
package com.solleren.clusterfinder.gui.libraryselection.assign;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class AssignLibraryTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 3003489022955969839L;

    public static final String ASSIGNED_COLUMN = "Assigned";
    public static final String ASSAY_METHOD_COLUMN = "Assay method";
    public static final String LIBRARY_NAME_COLUMN = "Library name";

    public AssignLibraryTableModel() {

        columnArray = new ColumnInfo[]{
            new ColumnInfo(ASSIGNED_COLUMN, Boolean.class, false),
            new ColumnInfo(ASSAY_METHOD_COLUMN, AssayMethod.class, false),
            new ColumnInfo(LIBRARY_NAME_COLUMN, CompoundLibrary.class, false)
        };
    }

    public void reload() {
        // Rows are cleared before the project check, so with no project the table ends up empty.
        setRowCount(0);
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (project == null) {
            return;
        }
        Map<Polarity, Collection<CompoundLibrary>> libraryMap = new TreeMap<>();
        // If the positive query fails, neither entry is stored; if only the negative one fails,
        // positive libraries still show.
        try {
            libraryMap.put(Polarity.Positive, LibraryDao.findRegularLibraries(Polarity.Positive));
            libraryMap.put(Polarity.Negative, LibraryDao.findRegularLibraries(Polarity.Negative));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (AssayMethod method : project.getAssays()) {
            // A polarity with no stored list falls back to an empty list, which gives that assay
            // no rows; for example, a negative assay after a failed negative query.
            List<CompoundLibrary> libraries = libraryMap.getOrDefault(method.getPolarity(), Collections.emptyList()).stream()
                    .filter(cl -> cl.getLibraryType().equals(MsLibraryType.Regular))
                    .sorted()
                    .collect(Collectors.toList());
            for (CompoundLibrary library : libraries) {
                // The Assigned flag is true when the project already lists this library for the
                // method.
                super.addRow(new Object[]{
                    project.getCompoundLibrariesForMethod(method).contains(library),
                    method,
                    library
                });
            }
        }
    }

}
