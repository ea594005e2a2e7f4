/*
 * Column model for the MSTUS table: a fixed list of eight typed columns and a setBins method that
 * replaces all rows with one row per bin, taking each cell from a getter on that bin.
 */
package com.solleren.clusterfinder.gui.cf.mstus;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class MstusTableModel extends ColumnTableModel {
	private static final long serialVersionUID = -1567896355396191940L;
	public static final String BIN_COLUMN = "Bin";
	public static final String ID_COLUMN = "ID";
	public static final String C12_MZ_COLUMN = "C12 M/Z";
	public static final String C13_MZ_COLUMN = "C13 M/Z";
	public static final String CARBON_COUNT_COLUMN = "#C";
	public static final String CHARGE_COLUMN = "Charge";
	public static final String RT_COLUMN = "RT";
	public static final String RT_RANGE_COLUMN = "RT Range";	
	public static final String SCORE_COLUMN = "Score";
	
	public MstusTableModel() {
		// The order here is the column order, and the value array built in setBins must list its
		// values in exactly the same order.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(BIN_COLUMN, IROAFeatureBin.class, false),
				new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
				new ColumnInfo(C12_MZ_COLUMN, Double.class, false),
				new ColumnInfo(C13_MZ_COLUMN, Double.class, false),
				new ColumnInfo(CARBON_COUNT_COLUMN, Integer.class, false),
				new ColumnInfo(CHARGE_COLUMN, Integer.class, false),
				new ColumnInfo(RT_COLUMN, Double.class, false),
				new ColumnInfo(SCORE_COLUMN, Double.class, false),
		};
		
	}

	public void setBins(Collection<IROAFeatureBin> bins) {
		// Existing rows are dropped first, so an empty collection leaves an empty table.
		setRowCount(0);
		
		for(IROAFeatureBin bin : bins) {
			// The bin object itself fills the first column and is drawn by the BinCellRenderer
			// registered for that class.
			super.addRow(new Object[] {
					bin, 
					bin.getPrimaryIdentity(),
					bin.getMonoisotopicMz(),
					bin.getC13MonoisotopicMz(),
					bin.getNumberOfCarbons(),
					bin.getCharge(),
					bin.getRetentionTime(),
					bin.getQualityScore(),
			});
		}
	}
	

}
