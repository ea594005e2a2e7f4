/*
 * Table model with one row per candidate modification: the modification itself, followed by three
 * errors of its absolute mass correction against the measured charge-corrected difference.
 * setMassDifferences replaces all rows on each call.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class MassDifferenceTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 173303648736506027L;

	public static final String NAME_COLUMN = "Name";
	public static final String PPM_ERROR_COLUMN = "Error, ppm";
	public static final String ADJUSTED_PPM_ERROR_COLUMN = "Adjusted error, ppm";
	public static final String MDA_ERROR_COLUMN = "Error, mDa";

	public MassDifferenceTableModel() {
		columnArray = new ColumnInfo[] {
				new ColumnInfo(MassDifferenceTableModel.NAME_COLUMN,
						ChemicalModification.class, false),
				new ColumnInfo(MassDifferenceTableModel.PPM_ERROR_COLUMN,
						Double.class, false),
				new ColumnInfo(MassDifferenceTableModel.ADJUSTED_PPM_ERROR_COLUMN,
                        Double.class, false),
				new ColumnInfo(MassDifferenceTableModel.MDA_ERROR_COLUMN,
						Double.class, false) };
	}

	public void setMassDifferences(Collection<ChemicalModification> massDifferences, double chargeCorrectedDifference, double maxMonoisotopicMz) {
        // Clears the old rows first so repeated calls do not pile up rows from earlier pairs.
        this.setRowCount(0);

        // Example: a correction of 18.0106 against a measured 18.0100 with a maximum monoisotopic
        // m/z of 300 gives a deviation of 0.0006, which is about 33.3 ppm of the difference, 2.0
        // ppm of the m/z and 0.6 mDa. The errors are positive when the correction is larger than
        // the measured value.
        for (ChemicalModification diff : massDifferences) {
            
            // ppm and mDa error
            double ppmError = (diff.getAbsoluteMassCorrection() - chargeCorrectedDifference) / chargeCorrectedDifference * 1000000;
            // The adjusted error divides by the largest monoisotopic m/z instead of the
            // difference. With double arithmetic, a divisor of zero gives an infinite or NaN value
            // rather than an exception.
            double adjustedPpmError = (diff.getAbsoluteMassCorrection() - chargeCorrectedDifference) / maxMonoisotopicMz * 1000000;
            double mdaError = (diff.getAbsoluteMassCorrection() - chargeCorrectedDifference) * 1000;
            
            
            // The values follow the order of columnArray: the modification, then the ppm, adjusted
            // ppm and mDa errors.
            super.addRow(new Object[] {
                diff,
                ppmError,
                adjustedPpmError,
                mdaError
            });
        }
    }
}
