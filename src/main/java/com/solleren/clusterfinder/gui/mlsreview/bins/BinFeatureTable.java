/*
 * Single-selection table listing the features of IROA bins, with renderers for file names, m/z,
 * retention time and area columns, plus a filter header and a column width adjuster. showBin and
 * showBins both rebuild all rows from the given bins and then refit the columns.
 */
package com.solleren.clusterfinder.gui.mlsreview.bins;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.renderer.FeatureFileNameRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.Collection;
import java.util.Collections;

import javax.swing.ListSelectionModel;

public class BinFeatureTable  extends BaseTable{

	private static final long serialVersionUID = -9185494285152885397L;
	private BinTableModel model;
	private FeatureFileNameRenderer featureRenderer;

	public BinFeatureTable() {
		
		model = new BinTableModel();
		setModel( model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		featureRenderer = new FeatureFileNameRenderer();
		
		// Columns are looked up by name, so these ids must match the names defined in
		// BinTableModel.
		columnModel.getColumnById(BinTableModel.COLUMN_DATA_FILE).setCellRenderer(featureRenderer);
		
		columnModel.getColumnById(BinTableModel.COLUMN_C12_MZ).setCellRenderer(mzRenderer);
		columnModel.getColumnById(BinTableModel.COLUMN_C13_MZ).setCellRenderer(mzRenderer);
		columnModel.getColumnById(BinTableModel.COLUMN_RT).setCellRenderer(rtRenderer);

		columnModel.getColumnById(BinTableModel.COLUMN_C12_AREA_RAW).setCellRenderer(areaRenderer);
		columnModel.getColumnById(BinTableModel.COLUMN_C12_AREA_SUPCORR).setCellRenderer(areaRenderer);
		columnModel.getColumnById(BinTableModel.COLUMN_C12_AREA_NORM).setCellRenderer(areaRenderer);
		columnModel.getColumnById(BinTableModel.COLUMN_C13_AREA_RAW).setCellRenderer(areaRenderer);
		columnModel.getColumnById(BinTableModel.COLUMN_C13_AREA_SUPCORR).setCellRenderer(areaRenderer);

		addColumnSelectorPopup();

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		
		tca = new ColumnAdjuster(this);
	}

	public void showBin( IROAFeatureBin bin) {
		// The filter header is detached while the model is refilled and attached again afterwards,
		// so it picks up the new rows. bin must not be null, since the model reads features from
		// every element.
		thf.setTable(null);
		model.setBins( Collections.singletonList(bin) );
		thf.setTable(this);
		
		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}
	}

	public void showBins(Collection<IROAFeatureBin> bins) {
		thf.setTable(null);
		model.setBins(bins);
		thf.setTable(this);
		
		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}
	}
	
}
