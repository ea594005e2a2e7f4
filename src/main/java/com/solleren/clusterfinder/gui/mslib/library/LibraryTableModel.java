/*
 * Table model with one row per compound library and six read-only columns: the library object
 * itself, its description, its compound count, its polarity, its type name and its creation date.
 * Every load clears the rows and rebuilds them. setLibraries looks the counts up through
 * LibraryDao, while setLibrariesWithCounts takes a ready map keyed by library id.
 */
package com.solleren.clusterfinder.gui.mslib.library;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class LibraryTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 7186847992409868627L;
    public static final String NAME_COLUMN = "Name";
    public static final String DESCRIPTION_COLUMN = "Description";
    public static final String COMPOUND_COUNT_COLUMN = "# Compounds";
    public static final String POLARITY_COLUMN = "Polarity";
    public static final String TYPE_COLUMN = "Type";
    public static final String CREATED_COLUMN = "Created";
    
    /**
     * Creates a non-editable table model
     */
    public LibraryTableModel() {
        // The order of these columns must match the order of values in the row arrays built below.
        // The Name column is typed CompoundLibrary because each row stores the library object
        // there.
        columnArray = new ColumnInfo[] {
                new ColumnInfo(NAME_COLUMN, CompoundLibrary.class, false),
                new ColumnInfo(DESCRIPTION_COLUMN, String.class, false),
                new ColumnInfo(COMPOUND_COUNT_COLUMN, Integer.class, false),
                new ColumnInfo(POLARITY_COLUMN, Polarity.class, false),
                new ColumnInfo(TYPE_COLUMN, String.class, false),
                new ColumnInfo(CREATED_COLUMN, Date.class, false)
        };
    }
    
    public void setLibraries(Collection<CompoundLibrary> libraries) {
        // An empty collection still clears the table and still queries the database for counts.
        CompoundLibrary[] array = libraries.toArray(new CompoundLibrary[libraries.size()]);
        addLibraries(array);
    }
    
    private void addLibraries(CompoundLibrary[] libraries) {
        setRowCount(0);
        
        // Compound counts per library id from the database
        Map<String, Integer> counts = null;
        try {
            counts = LibraryDao.countComponentTargetsByLibrary();
        } catch (Exception e) {
            e.printStackTrace();
            // If the count query fails, the rows already cleared stay empty, so a load error shows
            // as an empty table rather than as rows without counts.
            return;
        }
        
        for (CompoundLibrary library : libraries) {
            // Map.get returns null for an id with no entry, so such a library shows an empty count
            // cell. The type column stores the enum's name as plain text.
            super.addRow(new Object [] {
                    library,
                    library.getLibraryDescription(),
                    counts.get(library.getLibraryId()),
                    library.getPolarity(),
                    library.getLibraryType().name(),
                    library.getDateCreated()
                });
        }
    }
    
    public void setLibrariesWithCounts(Collection<CompoundLibrary> libraries, Map<String, Integer> counts) {
        // This does no database access. counts must be non-null unless libraries is empty, because
        // it is read once for each library.
        setRowCount(0);
        
        for (CompoundLibrary library : libraries) {
            super.addRow(new Object [] {
                    library,
                    library.getLibraryDescription(),
                    counts.get(library.getLibraryId()),
                    library.getPolarity(),
                    library.getLibraryType().name(),
                    library.getDateCreated()
                });
        }
    }
}
