/*
 * Configures a single-selection, sortable and filterable table over a LibraryFeatureTableModel.
 * Comparators, cell renderers and header-filter formats are registered for the identity and
 * compound-name columns so that sorting, display and filtering of these object-valued cells agree.
 * A motion listener shows a hand cursor over the ID column, whose renderer also receives the
 * table's mouse events. Callers replace the rows through setFeatureCollection, which detaches the
 * filter header while the model is rebuilt, and read the choice back with getSelectedFeature,
 * which maps the sorted view row to its model row.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.MsFeatureFormat;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

/* Customizations for the library feature table, 
 * which has different columns than other sample feature tables
 */
public class LibraryFeatureTable extends BaseTable {
	
	private static final long serialVersionUID = 2069272556941448636L;
	/**
	 * The table's only model; it also supplies the column indices used for the comparators and for
	 * reading the selected feature.
	 */
	private  LibraryFeatureTableModel model = new LibraryFeatureTableModel();
	private MouseMotionAdapter mouseMotionHandler;

	public LibraryFeatureTable() {
		
		super();

		setModel(model);  
    	        
        // The sorter, renderers, column model, filter header and column adjuster used below are
        // fields inherited from BaseTable; the sorter is built on the same model the table shows.
        rowSorter = new TableRowSorter<>(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSorter(rowSorter);        
                
        // Set comparators for each column that needs custom comparisons
        rowSorter.setComparator(model.getColumnIndex(LibraryFeatureTableModel.COLUMN_COMPOUND_NAME), new MsFeatureComparator(SortProperty.Name));
        // Comparator indices are model columns, because the sorter works on model columns no
        // matter how the visible columns are ordered or hidden.
        rowSorter.setComparator(model.getColumnIndex(LibraryFeatureTableModel.COLUMN_ID), new MsFeatureIdentityComparator(SortProperty.ID));

        // Renders identity cells by their database ID field; it is kept in a field because it is
        // also registered below as a mouse listener.
        msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);
        
        columnModel.getColumnById(LibraryFeatureTableModel.COLUMN_COMPOUND_NAME).setCellRenderer(new FeatureCellRenderer(SortProperty.Name));
        columnModel.getColumnById(LibraryFeatureTableModel.COLUMN_ID).setCellRenderer(msfIdRenderer);
        columnModel.getColumnById(LibraryFeatureTableModel.COLUMN_RT).setCellRenderer(rtRenderer);
        columnModel.getColumnById(LibraryFeatureTableModel.COLUMN_MONOISOTOPIC_MASS).setCellRenderer(mzRenderer);

        // Show a hand cursor while the mouse is over the visible ID column
        mouseMotionHandler = new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {  
				Point p = evt.getPoint();  
				// Compares the view column under the pointer with the ID column's index from the
				// column model; while the ID column is hidden the default cursor is always used.
				if(columnModel.isColumnVisible(columnModel.getColumnById(LibraryFeatureTableModel.COLUMN_ID))){
					if(columnAtPoint(p)==columnModel.getColumnIndex(LibraryFeatureTableModel.COLUMN_ID)) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				} else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}  		
        };        
        addMouseMotionListener(mouseMotionHandler);
        
        // Registering the ID renderer as both a mouse and a motion listener lets it receive the
        // table's pointer events as well as paint cells.
        addMouseListener(msfIdRenderer);
        addMouseMotionListener(msfIdRenderer);
        
        addColumnSelectorPopup();
        
        // Create header filters
        thf = new TableFilterHeader(this, AutoChoices.ENABLED); 
        
        // The filter header parses and compares object-valued columns through these formats and
        // comparators, which use the same ID field and name property as the renderers and sorter,
        // so typed filter text matches what is shown.
        thf.getParserModel().setFormat(MsFeatureIdentity.class, 
    			new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));  
        
        thf.getParserModel().setComparator(MsFeatureIdentity.class, 
    			new MsFeatureIdentityComparator(SortProperty.ID));  
        
        thf.getParserModel().setFormat(LibraryMsFeature.class, 
        		new MsFeatureFormat(SortProperty.Name));  
        
        thf.getParserModel().setComparator(LibraryMsFeature.class, 
    			new MsFeatureComparator(SortProperty.Name));           
            
        // Sizes the columns for the initial empty content; setFeatureCollection runs the adjuster
        // again after each load.
        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
        
	}


	
	/**
	 * Wraps the array as a list and takes the same path as setFeatureCollection.
	 */
	public void setFeatures(LibraryMsFeature[] features) {
		setFeatureCollection(Arrays.asList(features));
	}
	
	/**
	 * Sets features on this table and adjusts columns as necessary
	 * @param features
	 */
	public void setFeatureCollection(Collection<LibraryMsFeature> features) {
		
		// Detach header filters for efficiency
        thf.setTable(null); 
		// The model clears its rows before adding the new ones, so a call replaces the content
		// rather than appending; the header is reattached afterwards so filtering applies to the
		// new rows.
		model.setFeatures(features);
		thf.setTable(this);
		// Column widths are recomputed to fit the new content.
		tca.adjustColumns();
		
	}
	
	/**
	 * Gets the feature that is selected in the table
	 * @return the selected feature, or null if no row is selected
	 */
	public LibraryMsFeature getSelectedFeature() {
		
		int row = this.getSelectedRow();
		// Skip if nothing is selected
		if(row==-1) return null;
		// The view row is converted to a model row because sorting and filtering reorder the view;
		// the compound-name column holds the LibraryMsFeature object itself, which is why the cast
		// holds.
		return (LibraryMsFeature)model.getValueAt(this.convertRowIndexToModel(row), model.getColumnIndex(LibraryFeatureTableModel.COLUMN_COMPOUND_NAME));		
		
	}
}
