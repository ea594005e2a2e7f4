/*
 * Shows result sets in a single-selection table backed by ResultsTableModel and sorted by assay,
 * then search type, then result type. Loading from snapshot references or from a project directory
 * replaces the model rows, re-sorts them and re-fits the column widths. getSelectedResultFiles
 * returns the files of rows whose Save box is ticked. For each ticked correlation result it also
 * adds the unticked IROA result with the same assay and search type. getPreferencesFile derives a
 * path beside the first sorted row's file.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.AssayMethodRenderer;
import com.solleren.clusterfinder.gui.renderer.FileNameTextRenderer;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

public class ResultsTable extends BaseTable
{
	private static final long serialVersionUID = -5022129546919771647L;

	private ResultsTableModel model;
	private TableRowSorter<ResultsTableModel> sorter;
	private ArrayList<RowSorter.SortKey> sortKeys;

	public ResultsTable()
	{
		super();
		model = new ResultsTableModel();

		setModel(model);

		setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

		columnModel.getColumnByName(ResultsTableModel.COLUMN_ASSAY_METHOD).setCellRenderer(new AssayMethodRenderer());
		columnModel.getColumnByName(ResultsTableModel.COLUMN_FILE).setCellRenderer(new FileNameTextRenderer());

		sorter = new TableRowSorter<>(model);
		setRowSorter(sorter);
		sortKeys = new ArrayList<RowSorter.SortKey>();
		// Three ascending keys give a nested order: rows group by assay method, then by search
		// type within it, then by result type.
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(ResultsTableModel.COLUMN_ASSAY_METHOD), SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(ResultsTableModel.COLUMN_SEARCH_TYPE), SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(getColumnIndex(ResultsTableModel.COLUMN_RESULT_TYPE), SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);

		// Column widths are fitted here for the empty table and fitted again after each load.
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public void unselectAllResults()
	{
		// The column index comes from the model and the loop runs over model rows, so every row is
		// cleared whatever the current sort order.
		int colNum = model.getColumnIndex(ResultsTableModel.COLUMN_SAVE);
		for(int rowIdx = 0; rowIdx < model.getRowCount(); rowIdx++)
			model.setValueAt(false, rowIdx, colNum);
	}

	public void loadSnapshotResults(List<SnapshotResultRef> entries)
	{
		model.loadSnapshotResults(entries);
		// An explicit sort after the load reapplies the three sort keys to the freshly added rows.
		sorter.sort();
		tca.adjustColumns();
	}

	public void loadResultFiles(File directory)
	{
		model.loadResultFiles(directory);
		sorter.sort();
		tca.adjustColumns();
	}

	public Collection<File> getSelectedResultFiles()
	{
		int colNumSave = getColumnIndex(ResultsTableModel.COLUMN_SAVE);
		int colNumAssay = getColumnIndex(ResultsTableModel.COLUMN_ASSAY_METHOD);
		int colNumSearchType = getColumnIndex(ResultsTableModel.COLUMN_SEARCH_TYPE);
		int colNumResultType = getColumnIndex(ResultsTableModel.COLUMN_RESULT_TYPE);
		int colNumFile = getColumnIndex(ResultsTableModel.COLUMN_FILE);

		List<ResultSaveObject> selectedObjects = new ArrayList<ResultSaveObject>();
		List<ResultSaveObject> unselectedObjects = new ArrayList<ResultSaveObject>();

		TreeSet<AssayMethod> assays = new TreeSet<AssayMethod>();
		TreeSet<SearchType> searchTypes = new TreeSet<SearchType>();

		// Rows are read through the table view, so they are visited in sorted order; the assay and
		// search type of every row, ticked or not, feed the sets used for linking below.
		for(int r = 0; r < getRowCount(); r++)
		{
			assays.add((AssayMethod)getValueAt(r, colNumAssay));
			searchTypes.add((SearchType)getValueAt(r, colNumSearchType));

			ResultSaveObject robj = new ResultSaveObject((AssayMethod)getValueAt(r, colNumAssay),
					(SearchType)getValueAt(r, colNumSearchType),
					(ResultType)getValueAt(r, colNumResultType),
					(File)getValueAt(r, colNumFile), null);

			// Unticked rows are not dropped; they stay as candidates for the IROA linking step.
			if((boolean)getValueAt(r, colNumSave))
				selectedObjects.add(robj);
			else
				unselectedObjects.add(robj);
		}

		//add the linked IROA result of the same assay and search type for each selected correlation result
		for(AssayMethod assay : assays)
			//yes correlation map and no iroa map?
			for(SearchType st : searchTypes)
				if(selectedObjects.stream()
						.filter(r -> r.getAssay().equals(assay))
						.filter(r -> r.getSearchType().equals(st))
						.filter(r -> r.getResultType().equals(ResultType.CORRELATION_ANALYSIS))
						.findFirst().orElse(null) != null
					&& selectedObjects.stream()
						.filter(r -> r.getAssay().equals(assay))
						.filter(r -> r.getSearchType().equals(st))
						.filter(r -> r.getResultType().equals(ResultType.IROA_ANALYSIS))
						.findFirst().orElse(null) == null)
				{
					// For example, a ticked (A, S, CORRELATION_ANALYSIS) row with no ticked (A, S,
					// IROA_ANALYSIS) row pulls in the first unticked (A, S, IROA_ANALYSIS) row; if
					// no such unticked row exists, nothing is added.
					ResultSaveObject linkIrResult = unselectedObjects.stream()
						.filter(r -> r.getAssay().equals(assay))
						.filter(r -> r.getSearchType().equals(st))
						.filter(r -> r.getResultType().equals(ResultType.IROA_ANALYSIS))
						.findFirst().orElse(null);

					if(linkIrResult != null)
						selectedObjects.add(linkIrResult);
				}

		// Files come out as the ticked rows in view order, followed by any linked IROA files;
		// snapshot rows hold a null file, so they contribute null entries.
		return selectedObjects.stream()
				.map(r -> r.getResultFile())
				.collect(Collectors.toList());
	}

	public File getPreferencesFile()
	{
		// An empty table yields null instead of a path.
		if(getRowCount() == 0)
			return null;
		int colNumFile = getColumnIndex(ResultsTableModel.COLUMN_FILE);
		File resultsFile = (File)getValueAt(0, colNumFile);
		File preferencesFile = null;
		// Only the first sorted row is consulted, and the result is assayPreferences.xml in that
		// row's result file's directory; a snapshot row with no file gives null.
		if(resultsFile != null)
			preferencesFile = Paths.get(resultsFile.getParentFile().getAbsolutePath(), "assayPreferences.xml").toFile();
		return preferencesFile;
	}
}
