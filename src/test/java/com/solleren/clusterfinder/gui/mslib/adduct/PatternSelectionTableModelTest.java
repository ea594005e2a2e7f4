/*
 * Sets a reference and a subject feature on PatternSelectionTableModel and checks the merged rows.
 * There is one row per pattern id found in either spectrum, an active flag and a base peak m/z.
 * Column indices come from the model's name constants.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Patterns of the reference and the subject feature are listed together; a pattern is active when
 * the subject has it, and its base peak is the reference's most intense point.
 */
class PatternSelectionTableModelTest {

	@Test
	void activeWhenTheSubjectHasThePattern() {
		MassSpectrum reference = new MassSpectrum();
		// P1 exists only in the reference; its most intense point is at 101 (50 > 10), the
		// expected base peak.
		reference.addSpectrumForPattern("P1", List.of(new MsPoint(100d, 10d), new MsPoint(101d, 50d)));
		reference.addSpectrumForPattern("P2", List.of(new MsPoint(200d, 5d)));
		MassSpectrum subject = new MassSpectrum();
		// The subject shares P2 and adds P3, so together the ids are P1, P2 and P3.
		subject.addSpectrumForPattern("P2", List.of(new MsPoint(200d, 5d)));
		subject.addSpectrumForPattern("P3", List.of(new MsPoint(300d, 5d)));

		PatternSelectionTableModel model = new PatternSelectionTableModel();
		model.setFeaturePair(new LibraryMsFeature("ref", reference, 1d), new LibraryMsFeature("subj", subject, 1d));

		// Three rows: P2, present in both, is listed once.
		assertEquals(3, model.getRowCount());
		int active = model.getColumnIndex(PatternSelectionTableModel.ACTIVE_COLUMN);
		int id = model.getColumnIndex(PatternSelectionTableModel.PATTERN_ID_COLUMN);
		assertEquals(List.of("P1", "P2", "P3"), List.of(model.getValueAt(0, id), model.getValueAt(1, id), model.getValueAt(2, id)));
		// P1 is missing from the subject, so only it is inactive; P3 is active even though the
		// reference lacks it.
		assertEquals(List.of(false, true, true),
				List.of(model.getValueAt(0, active), model.getValueAt(1, active), model.getValueAt(2, active)));
		// Row 0 is P1, whose base peak is the 101 point, not the 100 point listed first.
		assertEquals(101d, model.getValueAt(0, model.getColumnIndex(PatternSelectionTableModel.BASE_PEAK_MZ_COLUMN)));
	}
}
