/*
 * Holds two Double columns, m/z and intensity, and fills them from either an isotope pattern or a
 * collection of measured points. Each load clears every row first, so the table shows only the
 * latest source.
 */
package com.solleren.clusterfinder.gui.datapoints;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

import org.openscience.cdk.formula.IsotopePattern;

public class PointTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -5936037281018653689L;

	public static final String MZ_COLUMN ="M/Z";
	public static final String INTENSITY_COLUMN ="Intensity";
	
	public PointTableModel() {
		columnArray = new ColumnInfo[]{
				new ColumnInfo(MZ_COLUMN, Double.class, false),
				new ColumnInfo(INTENSITY_COLUMN, Double.class, false)
		};
	}
	
	public void loadPattern (IsotopePattern pattern) {

		this.setRowCount(0);
		
		for (int i = 0; i < pattern.getNumberOfIsotopes(); i++) {
			
			// m/z is the mass divided by the absolute charge; uncharged patterns count as singly charged
            int charge = (int) Math.abs(pattern.getCharge());
            // Example: an isotope of mass 500.0 in a pattern with charge -2 gives m/z 250.0, and a
            // charge of 0 leaves it at 500.0.
            if (charge == 0) charge = 1;
            double mass = pattern.getIsotope(i).getMass();
            mass = mass / (double)charge;
			
			// Pattern intensities are multiplied by 100, so 0.35 shows as 35.0. Measured
			// intensities are added unscaled.
			super.addRow(new Object[] { mass, pattern.getIsotope(i).getIntensity() * 100 });
		}
	}
	
	public void loadPoints(Collection<MsPoint> measuredPoints) {
		
		this.setRowCount(0);
		
        // A null or empty collection leaves the table empty.
        if (measuredPoints == null || measuredPoints.isEmpty()) return;
		
		for (MsPoint point : measuredPoints) {
			super.addRow(new Object[] { point.getMz(), point.getIntensity() });
		}
		
	}
}
