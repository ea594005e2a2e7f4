/*
 * A multi-selection table of MLS library compounds that sits on CompoundTableModel. It sorts by
 * library, plate, row and column after each refill. The accession and catalog columns are shown as
 * links, and the cursor turns to a hand over them. A filter header parses and compares compound
 * identities by database ID. setLibraries refills the model with the filter header detached,
 * adjusts column widths, applies the default sort and adjusts widths again. The selection
 * accessors read cells through view coordinates, so they follow the current sort and filter.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.compare.CompoundIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.CompoundIdentityFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.CompoundIdRenderer;
import com.solleren.clusterfinder.gui.renderer.VendorCatalogRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * MLS compound table
 */
public class CompoundTable extends BaseTable{
	
	private static final long serialVersionUID = 8297186763274245258L;
	
	private CompoundTableModel model;
	private TableRowSorter<CompoundTableModel> compoundSorter;
	private MouseMotionAdapter cursorHandler;
	
	private List<RowSorter.SortKey> sortKeys;
	
	private VendorCatalogRenderer vcrRenderer;
	
	public CompoundTable(){
		model = new CompoundTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// configure sorter
		compoundSorter = new TableRowSorter<>();
		compoundSorter.setModel(model);
		// Orders the accession column by compound ID through CompoundIdentityComparator, not by
		// the sorter's default ordering.
		compoundSorter.setComparator(model.getColumnIndex(CompoundTableModel.ACCESSION_COLUMN), 
				new CompoundIdentityComparator(SortProperty.ID));
		setRowSorter(compoundSorter);		
		
		// Kept as a field and applied in setLibraries after every refill, not here.
		sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(CompoundTableModel.LIBRARY_COLUMN), SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(CompoundTableModel.PLATE_COLUMN), SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(CompoundTableModel.ROW_COLUMN), SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(CompoundTableModel.COLUMN_COLUMN), SortOrder.ASCENDING));
		
		// special renderer for the compound identity
		cidRenderer = new CompoundIdRenderer(CompoundIdentityField.DB_ID);
		// Displays the DB_ID field of the identity. The same renderer is registered as a mouse
		// listener below, so it can react to pointer events on its cells.
		columnModel.getColumnByName(CompoundTableModel.ACCESSION_COLUMN).setCellRenderer(cidRenderer);
		
		vcrRenderer = new VendorCatalogRenderer();
		columnModel.getColumnByName(CompoundTableModel.CATALOG_COLUMN).setCellRenderer(vcrRenderer);
		
		// add the cursor handler - for the link columns
		cursorHandler = new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();

				TableColumn compoundIDColumn = columnModel.getColumnByName(CompoundTableModel.ACCESSION_COLUMN);
				int compoundIDColumnIdx = columnModel.getColumnIndex(CompoundTableModel.ACCESSION_COLUMN);
				
				TableColumn catalogColumn = columnModel.getColumnByName(CompoundTableModel.CATALOG_COLUMN);
				int catalogColumnIdx = columnModel.getColumnIndex(CompoundTableModel.CATALOG_COLUMN);
				
				int column = columnAtPoint(p);
				// A link column must be both visible and under the pointer for the hand cursor to
				// appear. Everywhere else, including off any column, the default cursor is
				// restored.
				if ((columnModel.isColumnVisible(compoundIDColumn) && column == compoundIDColumnIdx) || 
						(columnModel.isColumnVisible(catalogColumn) && column == catalogColumnIdx)) {
					// On link column
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};		
		addMouseMotionListener(cursorHandler);
		
		// add listeners for the newly added columns
		addMouseListener(cidRenderer);
		addMouseMotionListener(cidRenderer);
		addMouseListener(vcrRenderer);
		addMouseMotionListener(vcrRenderer);
		
		addColumnSelectorPopup();
		
		// The format and comparator make the filter text for the accession column parse and
		// compare by DB_ID, matching what the renderer shows.
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		thf.getParserModel().setFormat(MLSCompoundIdentity.class, new CompoundIdentityFormat(CompoundIdentityField.DB_ID));
		thf.getParserModel().setComparator(MLSCompoundIdentity.class, new CompoundIdentityComparator(SortProperty.ID));
		
		// First sizing of the columns. setLibraries sizes them again after each refill.
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public Collection<StandardLibrary> getLibraries() {
		// The TreeSet keeps each library once, even though it spans many rows, and orders them by
		// StandardLibrary's natural ordering. Rows are read from the model, so rows hidden by the
		// filter still count.
		Collection<StandardLibrary> libraries = new TreeSet<StandardLibrary>();
		int col = model.getColumnIndex(CompoundTableModel.LIBRARY_COLUMN);
		StandardLibrary library;
		for(int row = 0; row < model.getRowCount(); row++){
			library = (StandardLibrary) model.getValueAt(row, col);
			libraries.add(library);
		}		
		return libraries;
	}	

	public void setLibraries(Collection<StandardLibrary> libraries) {
		// detach the TableFilterHeader temporarily
		thf.setTable(null);
		
		model.setLibraries(libraries);
		// reconnect the table to the TableFilterHeader
		thf.setTable(this);
		
		// perform default adjustment of column widths
		try{
			// A failure in this first sizing is swallowed. The sizing after the sort is not
			// guarded, so a failure there propagates to the caller.
			tca.adjustColumns();	
		} catch (Exception e){
			// errors from this first adjustment are ignored
		}
		
		// sort the table
		compoundSorter.setSortKeys(sortKeys);
		
		// adjust the columns again after sorting
		tca.adjustColumns();
	}
	
	/**
	 *  Returns the compound in the selected row
	 */
	public MLSCompoundIdentity getSelectedCompound() {
		// getSelectedRow returns -1 when nothing is selected. With several rows selected it
		// returns the lowest, so only that compound is returned.
		if(this.getSelectedRow() == -1){
			return null;
		}
		
		// The row is a view index and JTable.getValueAt takes view coordinates, so the right
		// compound comes back even when the table is sorted or filtered.
		MLSCompoundIdentity cid = (MLSCompoundIdentity) this.getValueAt(this
				.getSelectedRow(), getColumnIndex(CompoundTableModel.ACCESSION_COLUMN));
		return cid;
	}
	
	public Collection<MLSCompoundIdentity> getSelectedCompounds() {
		// Returns null, not an empty collection, when nothing is selected, so callers must check
		// for null.
		if(this.getSelectedRow() == -1){
			return null;
		}
		
		MLSCompoundIdentity cid;
		Collection<MLSCompoundIdentity> cids = new ArrayList<>();
		int compoundColumn = getColumnIndex(CompoundTableModel.ACCESSION_COLUMN);
		
		// getSelectedRows gives view indices in ascending order, so the list follows the order on
		// screen.
		for(int row : getSelectedRows()){			
			cid = (MLSCompoundIdentity) this.getValueAt(row, compoundColumn);
			cids.add(cid);
		}
		return cids;
	}
	
	/**
	 * A null compound clears the selection and returns false.
	 */
	public boolean selectCompound(MLSCompoundIdentity compound){
		if(compound == null){
			this.clearSelection();
			return false;
		}
		
		Object current;
		int col = getColumnIndex(CompoundTableModel.ACCESSION_COLUMN);
		// Scans only the rows that pass the current filter. A filtered-out compound is therefore
		// not found, and the selection is cleared.
		for(int row = 0; row < this.getRowCount(); row++){
			current = this.getValueAt(row, col);
			if(compound.equals(current)){
				// Only the first row that is equal to the compound is selected, replacing any
				// earlier selection.
				setRowSelectionInterval(row, row);
				scrollToSelected();
				return true;
			}
		}
		this.clearSelection();
		return false;
	}
	
}
