/*
 * A sortable, filterable table of QC measurements, one row per data file. The constructor binds a
 * QcResultTableModel, a row sorter, column renderers found by the model's column-name constants, a
 * filter header and a column adjuster. setResults swaps in a new set of rows.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.DateRenderer;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;

import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class QcResultTable extends BaseTable {
	private static final long serialVersionUID = 2058326619975229596L;

	private QcResultTableModel model;

	public QcResultTable() {
		super();

		model = new QcResultTableModel();

		this.setModel(model);
		// The sorter is tied to this model instance, so the rows must be changed through the same
		// model object, as setResults does.
		this.rowSorter = new TableRowSorter<QcResultTableModel>(this.model);
		this.setRowSorter(this.rowSorter);
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Columns are looked up by the model's name constants, so renaming a constant in
		// QcResultTableModel changes which column these lookups find. rtRenderer, mzRenderer and
		// areaRenderer are inherited fields.
		columnModel.getColumnByName(QcResultTableModel.injectionTimestampColumn).setCellRenderer(new DateRenderer());
		columnModel.getColumnByName(QcResultTableModel.rtColumn).setCellRenderer(rtRenderer);
		columnModel.getColumnByName(QcResultTableModel.c12MassColumn).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(QcResultTableModel.c13MassColumn).setCellRenderer(mzRenderer);

		// Shows ratios to at most three decimals. For example, 1.23456 is shown as 1.235.
		DoubleFormatRenderer ratioRenderer = new DoubleFormatRenderer(new DecimalFormat("##.###"), true);
		columnModel.getColumnByName(QcResultTableModel.c12PlusOneRatioColumn).setCellRenderer(ratioRenderer);
		columnModel.getColumnByName(QcResultTableModel.c13MinusOneRatioColumn).setCellRenderer(ratioRenderer);
		columnModel.getColumnByName(QcResultTableModel.c13C12AreaRatioColumn).setCellRenderer(ratioRenderer);

		columnModel.getColumnByName(QcResultTableModel.c12AreaColumn).setCellRenderer(areaRenderer);
		columnModel.getColumnByName(QcResultTableModel.c13AreaColumn).setCellRenderer(areaRenderer);

		// Created after the model and renderers are in place, so the filter header sees the final
		// columns.
		this.thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		this.tca = new ColumnAdjuster(this);
	}

	/**
	 * The filter header is detached while the rows are replaced and reattached afterwards, so its
	 * auto choices come from the new rows. Columns are resized last to fit the new content.
	 */
	public void setResults(Map<DataFile, LTRSQCDataObject> map) {
		thf.setTable(null);
		model.addRows2(map);
		thf.setTable(this);
		tca.adjustColumns();
	}
}
