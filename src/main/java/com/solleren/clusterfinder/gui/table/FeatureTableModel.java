/*
 * Table model listing one row per IROA feature, holding a running index, the feature, its data
 * file and its total area; each load first empties the model, so a call replaces the rows rather
 * than appending to them.
 */
package com.solleren.clusterfinder.gui.table;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class FeatureTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 6061574090814938901L;

	public static final String INDEX_COLUMN_NAME = "##", FEATURE_COLUMN_NAME = "Feature",
			DATA_FILE_COLUMN_NAME = "Data file", AREA_COLUMN_NAME = "Area",
			IMPUTED_AREA_COLUMN_NAME = "Area with imputation";

	public FeatureTableModel() {
		super();

		// Column order must match the value order of each row array built in setFeatures.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(INDEX_COLUMN_NAME, Integer.class, true),
				new ColumnInfo(FEATURE_COLUMN_NAME, LCMSFeature.class, false),
				new ColumnInfo(DATA_FILE_COLUMN_NAME, DataFile.class, true),
				new ColumnInfo(AREA_COLUMN_NAME, Double.class, false),
		};

	}

	public void setFeature(LCMSFeature feature) {
		this.setRowCount(0);
		// The single feature is wrapped in a one-element array, so a non-IROA feature leaves the
		// table empty.
		setFeatures(new LCMSFeature[] { feature });
	}

	public void setFeatures(LCMSFeature[] features) {
		this.setRowCount(0);

		// only IROA features are listed; the row index counts those alone
		int i = 1;
		// For [IROA a, plain b, IROA c] two rows are added, indexed 1 and 2; a null element fails
		// instanceof and is skipped.
		for (LCMSFeature feature : features) {
			if (feature instanceof IROAFeature) {
				IROAFeature rf = (IROAFeature) feature;
				super.addRow(new Object[] { i, rf, rf.getDataFile(), rf.getTotalArea() });
				i++;
			}
		}
	}

}
