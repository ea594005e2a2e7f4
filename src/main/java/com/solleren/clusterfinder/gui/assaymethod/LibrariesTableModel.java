/*
 * Builds rows of check flag, CompoundLibrary and target count for the regular libraries of one
 * polarity, with counts taken from LibraryDao.countComponentTargetsByLibrary by library id. The
 * three loaders differ only in the check flag: project membership for a method, or false for every
 * row. Each loader clears the model first; a failed library query leaves no rows, and a failed
 * count query returns at once, so the table ends up empty in both cases. A library missing from
 * the count map gets a null size.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Model of the compound libraries table.
 */
public class LibrariesTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 2593061893052435935L;

    public static final String SELECTED_COLUMN = "Selected";
    public static final String LIBRARY_NAME_COLUMN = "Library name";
    public static final String SIZE_COLUMN = "Size";

    public LibrariesTableModel(){
        super();

        // The order here must match each row array: check flag, library, count.
        columnArray = new ColumnInfo[]{
                new ColumnInfo(SELECTED_COLUMN, Boolean.class, false),
                new ColumnInfo(LIBRARY_NAME_COLUMN, CompoundLibrary.class, false),
                new ColumnInfo(SIZE_COLUMN, Integer.class, false),
        };
    }

    /**
     * Uses the method's polarity to pick the libraries and the project's libraries for this method
     * to set each check.
     */
    public void loadLibrariesForMethod(ClusterFinderProject project, AssayMethod method){
        this.setRowCount(0);
        Collection<CompoundLibrary> regularLibraries = new ArrayList<CompoundLibrary>();
        try{
            // On failure the empty list stays, so no rows are added even if the counts load.
            regularLibraries = LibraryDao.findRegularLibraries(method.getPolarity());
        }catch(Exception e){
            e.printStackTrace();
        }
        Map<String, Integer> libTarget = null;
        try{
            libTarget = LibraryDao.countComponentTargetsByLibrary();
        }catch(Exception e){
            e.printStackTrace();
            // The rows were cleared at the start, so returning here leaves an empty table.
            return;
        }
        Collection<CompoundLibrary> includedLibraries = project.getCompoundLibrariesForMethod(method);
        // A project with no entry for this method is treated as having no libraries included, so
        // every row starts unchecked.
        if(includedLibraries == null){
            includedLibraries = new ArrayList<CompoundLibrary>();
        }
        for(CompoundLibrary library : regularLibraries){
            super.addRow(new Object[]{//sepcial, does not save to DB
                    includedLibraries.contains(library),
                    library, libTarget.get(library.getLibraryId())
            });
        }
    }

    /**
     * Same query as loadLibrariesForMethod, but each row starts unchecked and no project is
     * consulted.
     */
    public void loadUnselectedLibraries(AssayMethod method){
        this.setRowCount(0);
        Collection<CompoundLibrary> regularLibraries = new ArrayList<CompoundLibrary>();
        try{
            regularLibraries = LibraryDao.findRegularLibraries(method.getPolarity());
        }catch(Exception e){
            e.printStackTrace();
        }
        Map<String, Integer> libTarget = null;
        try{
            libTarget = LibraryDao.countComponentTargetsByLibrary();
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        for(CompoundLibrary library : regularLibraries){
            super.addRow(new Object[]{
                    false,
                    library, libTarget.get(library.getLibraryId())
            });
        }
    }

    /**
     * Takes the polarity directly instead of reading it from a method; each row starts unchecked.
     */
    public void loadLibrariesByPolarity(Polarity polarity){
        this.setRowCount(0);
        Collection<CompoundLibrary> regularLibraries = new ArrayList<CompoundLibrary>();
        try{
            regularLibraries = LibraryDao.findRegularLibraries(polarity);
        }catch(Exception e){
            e.printStackTrace();
        }
        Map<String, Integer> libTarget = null;
        try{
            libTarget = LibraryDao.countComponentTargetsByLibrary();
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        for(CompoundLibrary library : regularLibraries){
            super.addRow(new Object[]{
                    false,
                    library, libTarget.get(library.getLibraryId())
            });
        }
    }
}
