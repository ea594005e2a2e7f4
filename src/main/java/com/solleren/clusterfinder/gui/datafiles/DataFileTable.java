/*
 * Shows data files in a table that can be sorted, filtered with a header and selected over several
 * ranges, and lets callers load, append and read back those files. The constructor ties one
 * DataFileTableModel to a row sorter, renderer and filter header that all use the FileBaseName
 * comparator or format for File values. replaceFiles and appendFiles follow the same order: detach
 * the filter header, change the model rows, reattach the header, then resize the columns.
 */
package com.solleren.clusterfinder.gui.datafiles;

import com.solleren.clusterfinder.data.compare.FileBaseNameComparator;
import com.solleren.clusterfinder.data.format.FileBaseNameFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.FileBaseNameRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class DataFileTable extends BaseTable {

	private static final long serialVersionUID = 7128358130733304926L;

	private DataFileTableModel model = new DataFileTableModel();

	public DataFileTable() {
		super();

		setModel(model);
		// The sorter wraps the same model passed to setModel, which lets convertRowIndexToModel
		// map view rows back to model rows.
		rowSorter = new TableRowSorter<DataFileTableModel>(model);
		setRowSorter(rowSorter);

		rowSorter.setComparator(model.getColumnIndex(DataFileTableModel.dataFileColumn), new FileBaseNameComparator());
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		columnModel.getColumnByName(DataFileTableModel.dataFileColumn).setCellRenderer(new FileBaseNameRenderer());

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		// Registering the comparator and format for File makes the filter header's choices and
		// parsed text for the file column match the sorter and renderer.
		thf.getParserModel().setComparator(File.class, new FileBaseNameComparator());
		thf.getParserModel().setFormat(File.class, new FileBaseNameFormat());

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public void replaceFiles(Collection<File> files) {
		// The header stays detached while rows change and is attached again afterwards, so it is
		// bound to the table only once the new rows are in place.
		thf.setTable(null);
		model.addFiles(files, true);

		thf.setTable(this);

		tca.adjustColumns();
	}

	public void appendFiles(Collection<File> files) {
		thf.setTable(null);
		model.addFiles(files, false);

		thf.setTable(this);

		tca.adjustColumns();
	}

	/**
	 * Returns an empty list when nothing is selected; otherwise the view indexes are converted so
	 * that a sorted or filtered view still yields the matching files.
	 */
	public Collection<File> getSelectedFiles() {
		Collection<File> files = new ArrayList<File>();

		if (getSelectedRowCount() == 0)
			return files;

		int columnIndex = model.getColumnIndex(DataFileTableModel.dataFileColumn);

		for (int rowIndex : getSelectedRows())
			files.add((File) model.getValueAt(convertRowIndexToModel(rowIndex), columnIndex));

		return files;
	}

	/**
	 * Reads the model directly, so rows hidden by the filter are included and the order is model
	 * order, not on-screen order.
	 */
	public Collection<File> getAllFiles() {
		Collection<File> files = new ArrayList<File>();

		int columnIndex = model.getColumnIndex(DataFileTableModel.dataFileColumn);

		for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++)
			files.add((File) model.getValueAt(rowIndex, columnIndex));

		return files;
	}
}
