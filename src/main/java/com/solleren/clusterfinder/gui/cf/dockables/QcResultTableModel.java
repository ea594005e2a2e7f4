/*
 * Defines the twelve columns of the QC result table, whose public name constants also serve as
 * keys for finding columns. addRows2 replaces every row with one row per data file that has QC
 * data.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Date;
import java.util.Map;

public class QcResultTableModel extends ColumnTableModel {
	private static final long serialVersionUID = -2787989620182741331L;

	/**
	 * Each constant is both a header text and the key used for column lookups in QcResultTable.
	 */
	public static final String dataFileColumn = "Data file";

	public static final String injectionTimestampColumn = "Injection timestamp";

	public static final String injectionVolumeColumn = "Injection volume";

	public static final String sampleTypeColumn = "Sample type";

	public static final String rtColumn = "RT";

	public static final String c12MassColumn = "C12 monoisotopic mass";

	public static final String c13MassColumn = "C13 monoisotopic mass";

	public static final String c12PlusOneRatioColumn = "C12+1 ratio";

	public static final String c13MinusOneRatioColumn = "C13-1 ratio";

	public static final String c12AreaColumn = "C12 area";

	public static final String c13AreaColumn = "C13 area";

	public static final String c13C12AreaRatioColumn = "C13/C12 area ratio";

	public QcResultTableModel() {
		// The order here must match the order of values in the row array built in addRows2. The
		// declared classes (Date, Double and so on) are what sorters and renderers work with.
		columnArray = new ColumnInfo[] { new ColumnInfo(dataFileColumn, DataFile.class, false),
				new ColumnInfo(injectionTimestampColumn, Date.class, false),
				new ColumnInfo(injectionVolumeColumn, Double.class, false),
				new ColumnInfo(sampleTypeColumn, String.class, false),
				new ColumnInfo(rtColumn, Double.class, false), new ColumnInfo(c12MassColumn, Double.class, false),
				new ColumnInfo(c13MassColumn, Double.class, false),
				new ColumnInfo(c12PlusOneRatioColumn, Double.class, false),
				new ColumnInfo(c13MinusOneRatioColumn, Double.class, false),
				new ColumnInfo(c12AreaColumn, Double.class, false), new ColumnInfo(c13AreaColumn, Double.class, false),
				new ColumnInfo(c13C12AreaRatioColumn, Double.class, false) };
	}

	/**
	 * Clears all rows first, then adds one row per entry in the map's iteration order. Entries
	 * with a null QC object are skipped, so the row count can be smaller than the map size.
	 */
	public void addRows2(Map<DataFile, LTRSQCDataObject> map) {
		this.setRowCount(0);

		for (Map.Entry<DataFile, LTRSQCDataObject> entry : map.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}

			// The DataFile itself is the first cell value, and the sample type is stored as its
			// name string.
			super.addRow(new Object[] { entry.getKey(), entry.getKey().getInjectionTime(),
					entry.getKey().getInjectionVolume(), entry.getValue().getSampleType().getName(),
					entry.getValue().getRt(), entry.getValue().getC12monoisotopicMz(),
					entry.getValue().getC13monoisotopicMz(), entry.getValue().getC12plusOneRatio(),
					entry.getValue().getC13minusOneRatio(), entry.getValue().getC12area(),
					entry.getValue().getC13area(), entry.getValue().getC13C12AreaRatio() });
		}
	}
}
