package com.solleren.clusterfinder.gui.mslib.adduct;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Set;
import java.util.TreeSet;

/**
 * One row per isotope pattern of a reference feature and a subject feature (patterns of both,
 * ordered by id). A pattern is active when the subject feature's library spectrum has it; only
 * the "Active" column can be edited.
 */
public class PatternSelectionTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -1924017519367071352L;

	public static final String ACTIVE_COLUMN = "Active";
	public static final String PATTERN_ID_COLUMN = "Pattern ID";
	public static final String BASE_PEAK_MZ_COLUMN = "Base peak M/Z";
	public static final String NUM_PEAKS_COLUMN = "# peaks";

	public PatternSelectionTableModel() {
		super();
		// The column order must match the value order in setFeaturePair's addRow.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ACTIVE_COLUMN, Boolean.class, true),
				new ColumnInfo(PATTERN_ID_COLUMN, String.class, false),
				new ColumnInfo(BASE_PEAK_MZ_COLUMN, Double.class, false),
				new ColumnInfo(NUM_PEAKS_COLUMN, Integer.class, false),
		};
	}

	/**
	 * Lists the patterns of both features; the peaks shown are the reference's when it has the
	 * pattern, else the subject's. Either feature may be null or have no library spectrum.
	 */
	public void setFeaturePair(LibraryMsFeature refFeature, LibraryMsFeature subjFeature) {
		// Rows of the previous pair are dropped first.
		setRowCount(0);

		MassSpectrum refSpectrum = refFeature == null ? null : refFeature.getLibrarySpectrum();
		MassSpectrum subjSpectrum = subjFeature == null ? null : subjFeature.getLibrarySpectrum();

		// The TreeSet merges ids present in both spectra and sorts them.
		Set<String> patterns = new TreeSet<>();
		if (refSpectrum != null)
			patterns.addAll(refSpectrum.getPatterns());
		if (subjSpectrum != null)
			patterns.addAll(subjSpectrum.getPatterns());

		for (String pattern : patterns) {
			MsPoint[] points = null;
			// The reference's peaks win when both features have the pattern.
			if (refSpectrum != null && refSpectrum.getPatterns().contains(pattern))
				points = refSpectrum.getMsForPattern(pattern);
			else if (subjSpectrum != null)
				points = subjSpectrum.getMsForPattern(pattern);

			// A pattern without peaks shows no base m/z and 0 peaks.
			Double baseMz = null;
			int numPeaks = 0;
			if (points != null && points.length > 0) {
				numPeaks = points.length;
				MsPoint basePeak = points[0];
				for (MsPoint point : points) {
					// The base peak is the most intense point. On a tie the earlier point stays.
					if (point.getIntensity() > basePeak.getIntensity())
						basePeak = point;
				}
				baseMz = basePeak.getMz();
			}

			// Active is true only when the subject feature has the pattern, whoever supplied the
			// peaks.
			super.addRow(new Object[] {
					subjSpectrum != null && subjSpectrum.getPatterns().contains(pattern),
					pattern,
					baseMz,
					numPeaks,
			});
		}
	}
}
