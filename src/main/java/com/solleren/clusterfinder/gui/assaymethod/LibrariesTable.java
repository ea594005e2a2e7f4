/*
 * Lists compound libraries with a check box column, a name column holding the CompoundLibrary
 * object and a size column, backed by LibrariesTableModel. Each of the three loaders fills the
 * model, resizes the columns and reapplies the width caps on the Selected and Size columns.
 * toggleSelectedLibrary flips the check of the highlighted row and queues a background load of a
 * library newly checked that the core does not hold yet. getSelectedLibraries and
 * setSelectedLibraries read and write the check column, matching rows by library id when writing.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Table of compound libraries with a selection column.
 */
public class LibrariesTable extends BaseTable {

    private static final long serialVersionUID = -8610824322282110967L;

    private LibrariesTableModel model = new LibrariesTableModel();

    public LibrariesTable(){
        super();

        this.setModel(model);
        // The check column uses BooleanCellRenderer instead of the default Boolean renderer.
        this.columnModel.getColumnByName(LibrariesTableModel.SELECTED_COLUMN).setCellRenderer(new BooleanCellRenderer());

        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
        // The caps are set after the adjuster runs, so the check column stays within 65 pixels and
        // the size column within 120; every loader sets them again after adjusting.
        this.columnModel.getColumnByName(LibrariesTableModel.SELECTED_COLUMN).setMaxWidth(65);
        this.columnModel.getColumnByName(LibrariesTableModel.SIZE_COLUMN).setMaxWidth(120);
    }

    /**
     * Checks the libraries that the project already uses for this method among those of the
     * method's polarity.
     */
    public void loadLibrariesForMethod(ClusterFinderProject project, AssayMethod method){
        model.loadLibrariesForMethod(project, method);
        tca.adjustColumns();
        this.columnModel.getColumnByName(LibrariesTableModel.SELECTED_COLUMN).setMaxWidth(65);
        this.columnModel.getColumnByName(LibrariesTableModel.SIZE_COLUMN).setMaxWidth(120);
    }

    /**
     * Lists the libraries of the method's polarity with every row unchecked.
     */
    public void loadUnselectedLibraries(AssayMethod method){
        model.loadUnselectedLibraries(method);
        tca.adjustColumns();
        this.columnModel.getColumnByName(LibrariesTableModel.SELECTED_COLUMN).setMaxWidth(65);
        this.columnModel.getColumnByName(LibrariesTableModel.SIZE_COLUMN).setMaxWidth(120);
    }

    /**
     * Lists the libraries of the given polarity with every row unchecked, for when no method is
     * available.
     */
    public void loadLibrariesByPolarity(Polarity polarity){
        model.loadLibrariesByPolarity(polarity);
        tca.adjustColumns();
        this.columnModel.getColumnByName(LibrariesTableModel.SELECTED_COLUMN).setMaxWidth(65);
        this.columnModel.getColumnByName(LibrariesTableModel.SIZE_COLUMN).setMaxWidth(120);
    }

    /**
     * Scans every row in the view, not the highlighted ones, and returns the checked libraries in
     * row order; it is empty when none is checked.
     */
    public Collection<CompoundLibrary> getSelectedLibraries(){

        Collection<CompoundLibrary> selected = new ArrayList<CompoundLibrary>();

        int nameColumn = this.getColumnIndex(LibrariesTableModel.LIBRARY_NAME_COLUMN);
        int selectedColumn = this.getColumnIndex(LibrariesTableModel.SELECTED_COLUMN);
        for(int i=0; i<this.getRowCount(); i++){
            if((Boolean)this.getValueAt(i, selectedColumn)){
                selected.add((CompoundLibrary)this.getValueAt(i, nameColumn));
            }
        }

        return selected;
    }


    public void toggleSelectedLibrary(){

        int selected = this.getSelectedRow();
        int selectedColumn = this.getColumnIndex(LibrariesTableModel.SELECTED_COLUMN);
        int nameColumn = this.getColumnIndex(LibrariesTableModel.LIBRARY_NAME_COLUMN);
        if(selected >= 0){
            // The table's setValueAt reaches the model, which does not override it, so flipping
            // the check changes only the displayed state and writes nothing to the database.
            this.setValueAt(!((Boolean)this.getValueAt(selected, selectedColumn)),
                    selected, selectedColumn);
            // The state is read again after the flip, so only a row that has just become checked
            // can start a load; unchecking does not unload anything.
            if((Boolean)this.getValueAt(selected, selectedColumn)){
                CompoundLibrary library = (CompoundLibrary)this.getValueAt(selected, nameColumn);
                // load the library if it is not loaded yet
                if(ClusterFinderCore.findCompoundLibrary(library.getLibraryId()) == null){
                    LibraryLoadTask task = new LibraryLoadTask(library.getLibraryId());
                    MainWindow.getTaskRunner().submit(task);
                }
            }
        }
    }

    public void setSelectedLibraries(Collection<CompoundLibrary> libraries){

        // Matching by id, not by object: with libraries of ids a and c and rows a, b, c, the
        // checks become true, false, true, and rows missing from the set are unchecked.
        Set<String> libraryIds = libraries.stream().map(l -> l.getLibraryId()).collect(Collectors.toSet());
        int nameColumn = this.getColumnIndex(LibrariesTableModel.LIBRARY_NAME_COLUMN);
        int selectedColumn = this.getColumnIndex(LibrariesTableModel.SELECTED_COLUMN);
        for(int i=0; i<this.getRowCount(); i++){
            this.setValueAt(libraryIds.contains(((CompoundLibrary)this.getValueAt(i, nameColumn)).getLibraryId()),
                    i, selectedColumn);
        }
    }
}
