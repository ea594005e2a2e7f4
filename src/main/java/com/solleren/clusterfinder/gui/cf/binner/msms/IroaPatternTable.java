/*
 * Single-selection table that lists IROA pattern and fragment data for a bin, a feature, a library
 * entry or a fragment collection. Each show method hands the data to the FragmentTableModel, then
 * sorts the rows by M/Z C12 descending, ties broken by M/Z C13 descending, and refits column
 * widths. For example rows with C12/C13 of 200/205, 150/160 and 200/210 come out as 200/210,
 * 200/205, 150/160.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.renderer.FormulaCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.TableRowSorter;

import org.openscience.cdk.interfaces.IMolecularFormula;

public class IroaPatternTable extends BaseTable {

	private static final long serialVersionUID = 3639528075111714603L;
	private FragmentTableModel model;

	public IroaPatternTable() {
		model = new FragmentTableModel();
		setModel(model);
		
		getTableHeader().setResizingAllowed(true);
		setSelectionMode(  ListSelectionModel.SINGLE_SELECTION );
		
		FormulaCellRenderer formulaRenderer = new FormulaCellRenderer(); 
		formulaRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		setDefaultRenderer( IMolecularFormula.class, formulaRenderer );
		
		// Area values are rounded to whole numbers with thousands separators, so 1234567.8 shows
		// as "1,234,568".
		columnModel.getColumnByName( "Area" ).setCellRenderer( new DoubleFormatRenderer( new DecimalFormat("#,###"), true ) {
			{
				setHorizontalAlignment(SwingConstants.RIGHT);
			}
		});
		
		addTablePopupMenu(new CopyTableDataPopupMenu(this));
		
		// custom column adjuster
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}
	
	public void showBin(IROAFeatureBin selectedBin) {
		model.showBin( selectedBin );
		sortByMzColumns();
		tca.adjustColumns();
	}

	public void showFeature(IROAFeature selectedFeature) {
		model.showFeature( selectedFeature );
		sortByMzColumns();
		tca.adjustColumns();
	}

	public void showLibraryFeature(LibraryMsFeature entry) {
		model.showLibraryFeature(entry);
		sortByMzColumns();
		tca.adjustColumns();
	}

	public void showFragments(Collection<IROAmsmsFragment> fragments , IROAFeatureBin bin) {
		model.showFragments( fragments, bin );
		sortByMzColumns();
		tca.adjustColumns();
	}

	@Override
	public void clearTable() {
		// Removes all rows but keeps the columns and the sort keys set earlier.
		model.setRowCount(0);
		tca.adjustColumns();	
	}
	
	private void sortByMzColumns() {
		// The cast needs the table's row sorter to be a TableRowSorter; the sort keys replace any
		// order the user chose by clicking headers.
		TableRowSorter<FragmentTableModel> rowSorter = (TableRowSorter) getRowSorter();
		List<RowSorter.SortKey> sortKeys  = new ArrayList();
		sortKeys.add( new RowSorter.SortKey(
				model.getColumnIndex("M/Z C12"), 
				SortOrder.DESCENDING) );
		sortKeys.add( new RowSorter.SortKey(
				model.getColumnIndex("M/Z C13"), 
				SortOrder.DESCENDING) );
		rowSorter.setSortKeys(sortKeys);
		rowSorter.sort();
	}


}
