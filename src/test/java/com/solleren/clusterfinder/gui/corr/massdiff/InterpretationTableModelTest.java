/*
 * Checks InterpretationTableModel after setFeatures gets three features, a reference feature and a
 * modification. Rows are sorted by ascending m/z, and the delta column is each feature's m/z minus
 * the reference's. The accept flag is tied to whether a suggestion exists, and the reference row's
 * form is the modification passed as the third argument. Column positions are looked up from the
 * model's name constants, so the assertions do not depend on column order.
 */
package com.solleren.clusterfinder.gui.corr.massdiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LCMSFeature;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rows the mass difference interpretation works on: features in m/z order with their
 * difference to the reference feature, Accept preselected exactly where a modification is
 * suggested (accepting copies the suggestion into the form), and the reference row showing the
 * form chosen for it.
 */
class InterpretationTableModelTest {

	@Test
	void rowsAgainstReferenceFeature() {
		LCMSFeature heavy = new LCMSFeature("heavy", 300.0, 5.0);
		LCMSFeature light = new LCMSFeature("light", 200.0, 5.1);
		LCMSFeature reference = new LCMSFeature("reference", 250.0, 5.2);
		ChemicalModification protonated = new ChemicalModification("[M+H]+", 1);
		ChemicalModification sodiated = new ChemicalModification("[M+Na]+", 1);
		// Only the light feature gets a suggestion, so only it should come out with Accept set;
		// the reference's default is sodiated so it can be told apart from the form given to
		// setFeatures.
		light.setSuggestedModification(sodiated);
		reference.setDefaultChemicalModification(sodiated);

		InterpretationTableModel model = new InterpretationTableModel();
		// Features are passed out of m/z order (300, 200, 250), so the row assertions show that
		// the model sorts them.
		model.setFeatures(List.of(heavy, light, reference), reference, protonated);

		int name = model.getColumnIndex(InterpretationTableModel.NAME_COLUMN);
		int delta = model.getColumnIndex(InterpretationTableModel.DELTA_MZ_COLUMN);
		int accept = model.getColumnIndex(InterpretationTableModel.ACCEPT_COLUMN);
		int form = model.getColumnIndex(InterpretationTableModel.FORM_COLUMN);
		int suggested = model.getColumnIndex(InterpretationTableModel.SUGGESTED_COLUMN);

		// Ascending m/z gives light (200) in row 0, reference (250) in row 1 and heavy (300) in
		// row 2.
		assertEquals(3, model.getRowCount());
		assertSame(light, model.getValueAt(0, name));
		assertSame(reference, model.getValueAt(1, name));
		assertSame(heavy, model.getValueAt(2, name));

		// Delta is feature m/z minus reference m/z: 200 − 250 = −50, 250 − 250 = 0 and 300 − 250 =
		// 50.
		assertEquals(-50.0, (Double) model.getValueAt(0, delta), 1e-9);
		assertEquals(0.0, (Double) model.getValueAt(1, delta), 1e-9);
		assertEquals(50.0, (Double) model.getValueAt(2, delta), 1e-9);

		// Light has a suggestion, so Accept is true and Suggested holds the same sodiated
		// instance. Heavy has none, so Accept is false and its form stays null.
		assertEquals(true, model.getValueAt(0, accept));
		assertSame(sodiated, model.getValueAt(0, suggested));
		assertEquals(false, model.getValueAt(2, accept));
		assertNull(model.getValueAt(2, form));

		// The reference row shows protonated, the form passed to setFeatures, not the sodiated
		// default stored on the feature.
		assertSame(protonated, model.getValueAt(1, form));
		// getFeatureRow answers with the sorted row index, not the position in the input list.
		assertEquals(1, model.getFeatureRow(reference));
	}
}
