/*
 * Shows compound libraries in a single-selection table backed by LibraryTableModel, with a filter
 * header and automatic column sizing held in fields inherited from BaseTable. Callers fill it with
 * setLibraries, which lets the model look the compound counts up itself, or with
 * setLibrariesWithCounts, which passes them in. They read the chosen row back with
 * getSelectedLibrary.
 */
package com.solleren.clusterfinder.gui.mslib.library;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.format.CompoundLibraryFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.renderer.NameCellRenderer;
import com.solleren.clusterfinder.gui.table2.renderer.DescriptionCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.Collection;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class LibraryTable extends BaseTable  {

    private static final long serialVersionUID = -8952035680682723707L;
      
    private LibraryTableModel model;
    
    public LibraryTable() {
        super();
        model = new LibraryTableModel();
        setModel(model);
        
        // Single selection means getSelectedRow always reflects the one library the user chose.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
 
        columnModel.getColumnByName("Name").setCellRenderer(new NameCellRenderer());
        columnModel.getColumnByName("Description").setCellRenderer(new DescriptionCellRenderer());
 
        // Registering CompoundLibraryFormat lets the filter header parse and display text for the
        // Name column, whose cells hold CompoundLibrary objects rather than strings.
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);
        thf.getParserModel().setFormat(CompoundLibrary.class, new CompoundLibraryFormat());
        
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        
        // automatically adjusts columns to size of table viewport
        tca = new ColumnAdjuster(this);  
        tca.adjustColumns();
    }
    
    public void setLibraries(Collection<CompoundLibrary> libraries) {
        // The filter header is detached while the model is cleared and refilled and then attached
        // again, so it rebuilds its filters against the new rows.
        thf.setTable(null);
        model.setLibraries(libraries);
        thf.setTable(this);
        
        // automatically adjusts columns to size of table viewport
        tca.adjustColumns();
    }
    
    public void setLibrariesWithCounts(Collection<CompoundLibrary> libraries, Map<String, Integer> counts) {
        thf.setTable(null);
        model.setLibrariesWithCounts(libraries, counts);
        thf.setTable(this);

        // automatically adjusts columns to size of table viewport
        tca.adjustColumns();
    }

    public CompoundLibrary getSelectedLibrary() {
        int row = getSelectedRow();
        // When nothing is selected, getSelectedRow gives -1 and the method returns null.
        if (row == -1) {
            return null;
        }
        
        // The Name column stores the CompoundLibrary itself. The row is a view index, which is
        // what getValueAt expects, so the right library comes back even when rows are sorted or
        // filtered.
        int col = getColumnIndex(LibraryTableModel.NAME_COLUMN);
        return (CompoundLibrary) getValueAt(row, col);
    }
}
