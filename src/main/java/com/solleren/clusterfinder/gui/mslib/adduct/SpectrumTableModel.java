/*
 * Builds the row groups behind the spectrum table, where each group has one header row for the
 * first point of a series and child rows for the rest. A library feature gives one group per
 * adduct and then one per pattern, while an instrument feature gives adduct groups only. Every
 * load replaces the groups through setGroups, and a null feature or spectrum clears them.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.GroupTableModel;

import java.util.ArrayList;
import java.util.List;

public class SpectrumTableModel extends GroupTableModel {
	private static final long serialVersionUID = -4864924940070524356L;

	// column defs
	public static final String COLUMN_MZ = "M/Z";
	public static final String COLUMN_INTENSITY 	  = "Intensity";
	public static final String COLUMN_MODIFICATION 	  = "Modification";
	public static final String COLUMN_PATTERN 		  = "Pattern";
	public static final String COLUMN_IN_SERIES 	  = "# in series";

	public SpectrumTableModel() {
		super();
		// The column order here fixes the position of each of the six values in every row array
		// built below.
		this.columnArray = new ColumnInfo[] {
				new ColumnInfo(" ",				String.class,   	 false),
				new ColumnInfo(COLUMN_MZ,		Double.class,   	 false),
				new ColumnInfo(COLUMN_INTENSITY, 	   Double.class, false),
				new ColumnInfo(COLUMN_MODIFICATION, ChemicalModification.class, false),
				new ColumnInfo(COLUMN_PATTERN, 		  String.class, false),
				new ColumnInfo(COLUMN_IN_SERIES, 		 Integer.class, false)
		};
	}

	// input
	public void loadLibraryFeature(LibraryMsFeature libraryFeature) {
		// A null feature or a missing library spectrum clears the table instead of keeping the
		// previous rows.
		if (libraryFeature == null) {
			this.setGroups(null); return;
		}

		MassSpectrum libSpec = libraryFeature.getLibrarySpectrum();
		if (libSpec == null) {
			this.setGroups(null); return;
		}

		List<RowGroup> groups = new ArrayList<RowGroup>();

		for (ChemicalModification chmod : libSpec.getAdducts()) {
			MsPoint[] modifiedPoints = libSpec.getMsForAdduct(chmod);
			// Null or empty point arrays are skipped, so each group has at least a header row.
			if (modifiedPoints == null || modifiedPoints.length == 0) continue;

			// The first point becomes the group header with series number 1, its intensity is
			// rounded to the nearest whole number, and the Pattern cell stays null.
			Object[] aggregatedRow = new Object[]{
					"",
					modifiedPoints[0].getMz(), 
					Math.round(modifiedPoints[0].getIntensity()),
					chmod,
					null,
					1
			};

			List<Object[]> groupedRows = new ArrayList<Object[]>();
			// The remaining points become child rows numbered from 2, so an adduct with three
			// points gives a header numbered 1 and children numbered 2 and 3.
			for (int i=1; i<modifiedPoints.length; ++i)
				groupedRows.add(new Object[] {
						"",
						modifiedPoints[i].getMz(), 
						Math.round(modifiedPoints[i].getIntensity()),
						chmod,
						null,
						i+1
				});

			RowGroup rowGroup = new RowGroup(aggregatedRow, groupedRows);
			groups.add(rowGroup);
		}

		for (String pattern : libSpec.getPatterns()) {
			MsPoint[] isotopePoints = libSpec.getMsForPattern(pattern);
			if (isotopePoints == null || isotopePoints.length == 0) continue;

			// Pattern groups mirror the adduct groups but leave Modification null and put the
			// pattern name in the Pattern column.
			Object[] aggregatedRow = new Object[]{
					"",
					isotopePoints[0].getMz(), 
					Math.round(isotopePoints[0].getIntensity()),
					null,
					pattern,
					1
			};

			List<Object[]> groupedRows = new ArrayList<Object[]>();
			for (int i=1; i<isotopePoints.length; ++i)
				groupedRows.add(new Object[] {
						"",
						isotopePoints[i].getMz(), 
						Math.round(isotopePoints[i].getIntensity()),
						null,
						pattern,
						i+1
				});

			RowGroup rowGroup = new RowGroup(aggregatedRow, groupedRows);
			groups.add(rowGroup);
		}

		this.setGroups(groups);
	}
	
	public void loadInstrumentFeature(MsFeature msFeature) {
		if (msFeature == null || msFeature.getObservedSpectrum() == null) {
			this.setGroups(null); return;
		}

		// The observed spectrum is grouped by adduct just as a library spectrum is, but no pattern
		// groups are added.
		MassSpectrum libSpec = msFeature.getObservedSpectrum();
		List<RowGroup> groups = new ArrayList<RowGroup>();

		for (ChemicalModification chmod : libSpec.getAdducts()) {
			MsPoint[] modifiedPoints = libSpec.getMsForAdduct(chmod);
			if (modifiedPoints == null || modifiedPoints.length == 0) continue;

			Object[] aggregatedRow = new Object[]{
					"",
					modifiedPoints[0].getMz(), 
					Math.round(modifiedPoints[0].getIntensity()),
					chmod,
					null,
					1
			};

			List<Object[]> groupedRows = new ArrayList<Object[]>();
			for (int i=1; i<modifiedPoints.length; ++i)
				groupedRows.add(new Object[] {
						"",
						modifiedPoints[i].getMz(), 
						Math.round(modifiedPoints[i].getIntensity()),
						chmod,
						null,
						i+1
				});

			RowGroup rowGroup = new RowGroup(aggregatedRow, groupedRows);
			groups.add(rowGroup);
		}

		this.setGroups(groups);
	}
}
