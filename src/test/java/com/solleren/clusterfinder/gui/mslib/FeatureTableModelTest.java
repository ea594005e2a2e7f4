/*
 * Exercises FeatureTableModel with in-memory library features only. Rows are set from a list,
 * columns are found by their name constants, values are read back, and a changed feature is
 * written back through updateFeature. Features the model does not hold leave it unchanged. The
 * neutral mass column reads from the spectrum or from a mass given at construction.
 */
package com.solleren.clusterfinder.gui.mslib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.ModificationType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Library feature rows: one per feature with the feature under "Entry name", values read from
 * the feature, and updateFeature writing a changed feature back into its own row only.
 */
class FeatureTableModelTest {

	/**
	 * Builds a feature with one M+H peak at 181.0707 and a glucose-formula identity under the
	 * given name, added as an identity and also set as the primary one.
	 */
	private static LibraryMsFeature entry(String name, double rt) {
		MassSpectrum spectrum = new MassSpectrum();
		spectrum.addSpectrumForAdduct(new ChemicalModification("M+H", "Protonated", 1, 1, ModificationType.ADDUCT),
				List.of(new MsPoint(181.0707, 1000d)));
		LibraryMsFeature feature = new LibraryMsFeature(name, spectrum, rt);
		MsFeatureIdentity identity = new MsFeatureIdentity(new CompoundIdentity(name, "C6H12O6"),
				CompoundIdentificationConfidence.ACCURATE_MASS_RT);
		feature.addIdentity(identity);
		feature.setPrimaryIdentity(identity);
		return feature;
	}

	@Test
	void rowsFollowTheirFeatures() {
		LibraryMsFeature glucose = entry("Glucose", 5d);
		LibraryMsFeature fructose = entry("Fructose", 6d);
		FeatureTableModel model = new FeatureTableModel();
		model.setFeatures(List.of(glucose, fructose));

		// Column indexes are looked up by constant rather than fixed numbers, so the checks hold
		// under any column order.
		int entry = model.getColumnIndex(FeatureTableModel.ENTRY_NAME_COLUMN);
		int rt = model.getColumnIndex(FeatureTableModel.RT_COLUMN);
		int active = model.getColumnIndex(FeatureTableModel.ACTIVE_COLUMN);
		assertSame(fructose, model.getValueAt(1, entry));
		assertEquals("C6H12O6", model.getValueAt(0, model.getColumnIndex(FeatureTableModel.FORMULA_COLUMN)));
		assertEquals("M+H", model.getValueAt(0, model.getColumnIndex(FeatureTableModel.ADDUCTS_COLUMN)));

		// The feature object is changed first. updateFeature then refreshes only fructose's row 1,
		// and glucose's row 0 keeps RT 5.
		fructose.setRetentionTime(7.5d);
		fructose.setActive(false);
		model.updateFeature(fructose);
		assertEquals(7.5d, model.getValueAt(1, rt));
		assertEquals(false, model.getValueAt(1, active));
		assertEquals(5d, model.getValueAt(0, rt));

		// updateRow with a feature the model does not hold adds no row, and findRow reports such a
		// feature as -1.
		model.updateRow(entry("Not shown", 1d));
		assertEquals(2, model.getRowCount());
		assertEquals(-1, model.findRow(entry("Other", 2d)));
	}

	/** Without an identity, a mass is shown only when the primary adduct has a peak to read it from. */
	@Test
	void neutralMassWithoutIdentity() {
		// An M+H entry with an empty peak list has no identity and no peak to read a mass from, so
		// the column shows 0.
		MassSpectrum noPeaks = new MassSpectrum();
		noPeaks.addSpectrumForAdduct(new ChemicalModification("M+H", "Protonated", 1, 1, ModificationType.ADDUCT),
				List.of());
		FeatureTableModel model = new FeatureTableModel();
		model.setFeatures(List.of(new LibraryMsFeature("No peaks", noPeaks, 5d),
				new LibraryMsFeature("Target", 6d, 180.06339)));

		int mass = model.getColumnIndex(FeatureTableModel.NEUTRAL_MASS_COLUMN);
		assertEquals(0d, model.getValueAt(0, mass));
		assertEquals(180.06339, model.getValueAt(1, mass));
	}
}
