/*
 * Table model that lists a feature's isotopic peaks, one row per peak in array order. Each row
 * holds the peak's m/z, its intensity and its m/z distance from the previous peak. Each fill
 * replaces all earlier rows.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class IsotopicPatternModel extends ColumnTableModel {

    private static final long serialVersionUID = 57685108856224532L;

    public static final String mzColumn = "M/Z";
    public static final String intensityColumn = "Intensity";
    public static final String deltaMzColumn = "Delta-M/Z";

    public IsotopicPatternModel() {

        // The columns are typed as Double, so values stay numeric and the table's renderers handle
        // the formatting.
        columnArray = new ColumnInfo[]{
            new ColumnInfo(mzColumn, Double.class, false),
            new ColumnInfo(intensityColumn, Double.class, false),
            new ColumnInfo(deltaMzColumn, Double.class, false)
        };

    }

    public void fillIsotopicRows(IROAFeature feature) {
        super.setRowCount(0);

        MsPoint[] peaks = feature.getIsotopicPattern();
        for (int i = 0; i < peaks.length; i++) {
            
            // The first peak has no predecessor, so its delta stays 0.0. An empty pattern adds no
            // rows at all.
            double delta = 0.0d;
            if (i > 0) {
                // Worked example: peaks at 200.10 and 201.10 give the second row a delta of 1.00.
                delta = peaks[i].getMz() - peaks[i - 1].getMz();
            }
            
            //Add isotopic peaks
            super.addRow(new Object[]{peaks[i].getMz(), peaks[i].getIntensity(), delta});
        }
    }

}
