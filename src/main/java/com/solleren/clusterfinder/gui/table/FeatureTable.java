package com.solleren.clusterfinder.gui.table;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import java.util.Collection;

import javax.swing.ListSelectionModel;

/**
 * Signal intensity table: the numbered IROA features with their data file and total area; other
 * features are not listed (see FeatureTableModel).
 */
public class FeatureTable extends BaseTable {

	private static final long serialVersionUID = 8130582964049932436L;

	private final FeatureTableModel model;

	public FeatureTable() {
		super();
		model = new FeatureTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setDefaultRenderer(DataFile.class, new DataFileRenderer());
		// This must run after setModel, because the area column is looked up among the columns
		// that call created.
		getColumnModel().getColumn(model.getColumnIndex(FeatureTableModel.AREA_COLUMN_NAME)).setCellRenderer(areaRenderer);
	}

	public void setFeature(LCMSFeature feature) {
		model.setFeature(feature);
	}

	public void setFeatures(Collection<LCMSFeature> features) {
		model.setFeatures(features.toArray(new LCMSFeature[features.size()]));
	}

	public void setFeatureArray(LCMSFeature[] features) {
		model.setFeatures(features);
	}

	/**
	 * Redraws the rows, e.g. after the listed features were reintegrated.
	 */
	public void refresh() {
		// The model and its features stay the same; every row is repainted from their current
		// values.
		model.fireTableDataChanged();
	}
}
