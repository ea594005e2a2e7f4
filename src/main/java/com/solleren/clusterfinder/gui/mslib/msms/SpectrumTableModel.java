/*
 * Row model with one non-editable row per peak of a tandem spectrum, in the order
 * getMassSortedSpectrum returns them. Each row holds m/z, intensity and an annotation. setSpectrum
 * replaces all rows, and any peak equal to the spectrum's parent point is marked with three
 * asterisks.
 */
package com.solleren.clusterfinder.gui.mslib.msms;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class SpectrumTableModel extends ColumnTableModel {
	private static final long serialVersionUID = -4864924940070524356L;
	
	public static final String MZ_COLUMN = "M/Z";
	public static final String INTENSITY_COLUMN = "Intensity";
	public static final String ANNOTATION_COLUMN = "Annotation";
	
	public SpectrumTableModel() {
		super();
		
		columnArray = new ColumnInfo[] {
				new ColumnInfo(MZ_COLUMN, Double.class, false),
				new ColumnInfo(INTENSITY_COLUMN, Double.class, false),
				new ColumnInfo(ANNOTATION_COLUMN, String.class, false)
		};
	}
	
	public void setSpectrum(TandemMassSpectrum tms) {
		// Rows are cleared first, so a null spectrum throws at getParent after the table is
		// already empty.
		this.setRowCount(0); // clear data
		MsPoint parent = tms.getParent();
		
		for (MsPoint p : tms.getMassSortedSpectrum()) {
			String annot = "";
			// The match uses MsPoint equality, so every point equal to the parent is marked. If
			// the parent is null, equals returns false and no row is marked.
			if (p.equals(parent)) {
				annot = "***";
			}
			
			addRow(new Object[] {
					p.getMz(),
					p.getIntensity(),
					annot
			});
		}
	}
	
}
